/*
 * Supplies the current consumption as a Float fraction of max.
 */
package com.example.belladex.ui.screens.bills

import com.example.belladex.domain.analytics.BillComparison

internal class CurrentShareFraction(
    private val max: Double,
    private val comparison: BillComparison
) : () -> Float {
    /**
     * With max 200 and consumption 50 this gives 0.25; a max of zero or less gives 0.
     */
    override fun invoke(): Float = if (max > 0) (comparison.currentConsumption / max).toFloat() else 0f
}
