/*
 * Supplies the previous consumption as a Float fraction of max.
 */
package com.example.belladex.ui.screens.bills

import com.example.belladex.domain.analytics.BillComparison

internal class PreviousShareFraction(
    private val max: Double,
    private val comparison: BillComparison
) : () -> Float {
    /**
     * With max 120 and consumption 30 this gives 0.25; a max of zero or less gives 0.
     */
    override fun invoke(): Float = if (max > 0) (comparison.previousConsumption / max).toFloat() else 0f
}
