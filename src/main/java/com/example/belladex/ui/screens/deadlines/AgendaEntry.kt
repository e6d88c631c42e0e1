/*
 * Wraps a bill or a deadline as one agenda item, and reads the key, due date and completion from
 * the bill whenever one is set.
 */
package com.example.belladex.ui.screens.deadlines

import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.DeadlineEntity

import java.time.LocalDate

internal data class AgendaEntry(
    val bill: BillEntity? = null,
    val deadline: DeadlineEntity? = null
) {
    val key: String
        get() = bill?.let { "bill-${it.id}" } ?: "deadline-${deadline?.id}"
    /**
     * If both fields are null, requireNotNull throws IllegalArgumentException.
     */
    val date: LocalDate
        get() = bill?.dueDate ?: requireNotNull(deadline).dueDate
    val completed: Boolean
        get() = bill?.isPaid ?: requireNotNull(deadline).isCompleted
}
