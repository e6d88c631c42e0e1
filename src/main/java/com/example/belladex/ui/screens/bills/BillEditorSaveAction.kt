package com.example.belladex.ui.screens.bills

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.UtilityType

import java.time.LocalDate

/**
 * Packs the editor inputs into a no-argument callback. The MutableState holders themselves are
 * passed on, so saveBillEditor sees their values at call time, while number, index and id stay
 * fixed at construction.
 */
private class BillEditorSaveAction(
    private val onSubmit: Function2<*, *, *>,
    private val number: Double?,
    private val index: Int?,
    private val bill: BillEntity,
    private val id: Long?,
    private val dueMillis: MutableLongState,
    private val provider: MutableState<String>,
    private val amount: MutableState<String>,
    private val due: MutableState<LocalDate>,
    private val type: MutableState<UtilityType>,
    private val consumption: MutableState<String>,
    private val start: MutableState<LocalDate?>,
    private val end: MutableState<LocalDate?>,
    private val ocrMessage: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() =
        saveBillEditor(onSubmit, number, index, bill, id, dueMillis, provider, amount, due, type, consumption, start, end, ocrMessage)
}
