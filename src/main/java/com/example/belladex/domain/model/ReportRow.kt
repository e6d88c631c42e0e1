/*
 * Holds one report line: a property's titled item with an optional amount, a due date and
 * completion, plus an optional billing period and consumption.
 */
package com.example.belladex.domain.model

import java.time.LocalDate

data class ReportRow(
    val property: String, val category: String, val title: String, val amountCents: Long?,
    val dueDate: LocalDate, val completed: Boolean, val periodStart: LocalDate? = null,
    val periodEnd: LocalDate? = null, val consumption: Double? = null, val consumptionUnit: String? = null
)
