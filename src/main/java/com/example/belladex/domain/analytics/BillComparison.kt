package com.example.belladex.domain.analytics

import java.math.BigDecimal

data class BillComparison(
    val previousConsumption: Double,
    val currentConsumption: Double,
    val spendingChangePercent: Double?,
    val anomaly: Boolean
) {
    /**
     * Null when there is no previous consumption; 100 to 125 gives 25.0.
     */
    val consumptionChangePercent: Double?
        get() = previousConsumption.takeIf { it > 0.0 }
            ?.let { (currentConsumption / it - 1.0) * 100.0 }

    /**
     * BigDecimal keeps the threshold exact, so 100 to 125 alerts.
     */
    val consumptionAlert: Boolean
        get() = previousConsumption > 0.0 &&
            BigDecimal.valueOf(currentConsumption) >=
            BigDecimal.valueOf(previousConsumption) * BigDecimal("1.25")
}
