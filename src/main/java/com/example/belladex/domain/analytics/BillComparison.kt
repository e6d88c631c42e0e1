/*
 * Compares a bill with the bill for the same property and utility covering the same period one
 * year earlier. compareBills returns null if dates, the unit, a single prior match or valid
 * consumption values are missing. BillComparison then derives the change percentages and alert
 * flags from the values it holds.
 */
package com.example.belladex.domain.analytics

import com.example.belladex.data.local.entity.BillEntity
import java.math.BigDecimal
import java.math.RoundingMode

data class BillComparison(
    val previousConsumption: Double,
    val currentConsumption: Double,
    val spendingChangePercent: Double?,
    val anomaly: Boolean
) {
    /**
     * Null when the previous value is 0, which avoids dividing by zero; for example, 100 to 130
     * gives 30.0.
     */
    val consumptionChangePercent: Double?
        get() = previousConsumption.takeIf { it > 0.0 }
            ?.let { (currentConsumption / it - 1.0) * 100.0 }

    /**
     * True when current is at least 125% of previous, compared as BigDecimal; for example, 100 and
     * 125 gives true.
     */
    val consumptionAlert: Boolean
        get() = previousConsumption > 0.0 &&
            BigDecimal.valueOf(currentConsumption) >=
            BigDecimal.valueOf(previousConsumption) * BigDecimal("1.25")
}

fun compareBills(
    current: BillEntity,
    history: List<BillEntity>
): BillComparison? {
    val currentStart = current.periodStart ?: return null
    val currentEnd = current.periodEnd ?: return null
    val currentUnit = current.consumptionUnit ?: return null
    val previousStart = currentStart.minusYears(1)
    val previousEnd = currentEnd.minusYears(1)
    // Zero or several matching bills both give null.
    val prev = history.singleOrNull {
        it.propertyId == current.propertyId &&
            it.utilityType == current.utilityType &&
            it.periodStart == previousStart &&
            it.periodEnd == previousEnd
    } ?: return null
    if (prev.consumptionUnit != currentUnit) return null
    val currentValue = current.consumptionValue?.takeIf { it.isFinite() && it >= 0.0 } ?: return null
    val previousValue = prev.consumptionValue?.takeIf { it.isFinite() && it >= 0.0 } ?: return null
    // The previous amount must be positive because it is the divisor below.
    val previousAmount = prev.amountCents?.takeIf { it > 0L }?.let(BigDecimal::valueOf)
    val currentAmount = current.amountCents?.let(BigDecimal::valueOf)
    val spending = if (previousAmount != null && currentAmount != null) {
        // For example, 10000 to 12500 cents: 2500 moved two places is 250000, and dividing by
        // 10000 gives 25.0.
        currentAmount.subtract(previousAmount).movePointRight(2)
            .divide(previousAmount, 8, RoundingMode.HALF_UP).toDouble()
    } else null
    // Consumption within ±10% of the previous year's
    val stableConsumption = previousValue > 0.0 &&
        BigDecimal.valueOf(currentValue) in
        BigDecimal.valueOf(previousValue) * BigDecimal("0.9")..BigDecimal.valueOf(previousValue) * BigDecimal("1.1")
    // The anomaly is an amount up at least 25% while consumption stayed stable.
    return BillComparison(
        previousConsumption = previousValue,
        currentConsumption = currentValue,
        spendingChangePercent = spending,
        anomaly = stableConsumption && previousAmount != null && currentAmount != null && currentAmount >= previousAmount * BigDecimal("1.25")
    )
}
