package com.example.belladex.ui.screens.bills

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.PropertyEntity
import com.example.belladex.ui.CasaUiState
import com.example.belladex.ui.CasaViewModel

/**
 * Matches the item content lambda type of LazyListScope.items(count), so an instance can be passed
 * there directly; that count must equal items.size.
 */
class BillsItemContent(
    private val items: List<BillEntity>,
    private val properties: Map<Long, PropertyEntity>,
    private val state: CasaUiState,
    private val model: CasaViewModel,
    private val openCamera: MutableState<BillEntity?>,
    private val editor: MutableState<BillEntity?>,
    private val deleteTarget: MutableState<BillEntity?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index falls outside items; the scope parameter is
        // not used.
        val item = items[index]
        OutlinedCard(
            modifier = Modifier.fillMaxWidth(),
            content = billsCardContent(item, properties, state, model, openCamera, editor, deleteTarget)
        )
    }
}
