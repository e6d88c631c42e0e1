package com.example.belladex.ui.screens.bills

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.ui.CasaUiState
import com.example.belladex.ui.CasaViewModel

/**
 * Wraps the bills list inputs as a LazyListScope function value, so the list body can be passed
 * where such a lambda is expected; invoke only forwards everything to billsListContent.
 */
private class BillsScreenListContent(
    private val bills: List<BillEntity>,
    private val propertyId: Long?,
    private val openCamera: MutableState<Boolean>,
    private val editor: MutableState<BillEntity?>,
    private val query: MutableState<String>,
    private val filter: String,
    private val totals: Map<String, List<Long>>,
    private val uiState: CasaUiState,
    private val viewModel: CasaViewModel,
    private val deleteTarget: MutableState<BillEntity?>,
) : (LazyListScope) -> Unit {
    override operator fun invoke(scope: LazyListScope) {
        billsListContent(bills, propertyId, openCamera, editor, query, filter, totals, uiState, viewModel, deleteTarget, scope)
    }
}
