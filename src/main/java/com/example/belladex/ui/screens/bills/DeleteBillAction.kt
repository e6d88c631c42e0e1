/*
 * When invoked, records the given bill as the pending delete target in shared state.
 */
package com.example.belladex.ui.screens.bills

import androidx.compose.runtime.MutableState

import com.example.belladex.data.local.entity.BillEntity

internal class DeleteBillAction(
    private val bill: BillEntity,
    private val deleteTargetState: MutableState<BillEntity?>
) : () -> Unit {
    override fun invoke() {
        // This only stores the target; the bill itself is not deleted here.
        deleteTargetState.value = bill
    }
}
