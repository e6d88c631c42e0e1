package com.example.belladex.ui.screens.dashboard

import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Holds the chart inputs so this draw callback passes them on to drawDashboardChart, with the
 * DrawScope as the last argument.
 */
private class DashboardDrawLambda(
    private val monthly: List<Long>,
    private val maxValue: Long,
    private val barWidth: Double,
    private val gap: Double,
) : (DrawScope) -> Unit {
    override fun invoke(p1: DrawScope) {
        drawDashboardChart(
            monthly,
            maxValue,
            barWidth,
            gap,
            p1,
        )
    }
}
