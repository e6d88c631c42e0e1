/*
 * Holds parser results, with null meaning not found; the amount is in cents, and BillParser sets
 * both period dates together or neither.
 */
package com.example.belladex.domain.parser

import com.example.belladex.data.local.entity.UtilityType
import java.time.LocalDate

data class ParsedBillDraft(
    val detectedAmountCents: Long?,
    val detectedDueDate: LocalDate?,
    val detectedUtilityType: UtilityType?,
    val detectedConsumption: Double?,
    val detectedProvider: String?,
    val confidence: Confidence,
    val detectedPeriodStart: LocalDate? = null,
    val detectedPeriodEnd: LocalDate? = null,
)
