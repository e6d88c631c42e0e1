/*
 * When invoked, clears the camera flag and stores the given bill as the editor's target.
 */
package com.example.belladex.ui.screens.bills

import androidx.compose.runtime.MutableState

import com.example.belladex.data.local.entity.BillEntity

internal class OpenCameraAndEdit(
    private val bill: BillEntity,
    private val openCameraState: MutableState<Boolean>,
    private val editorState: MutableState<BillEntity?>
) : () -> Unit {
    override fun invoke() {
        openCameraState.value = false
        // Storing a non-null bill here selects which bill the editor state holds.
        editorState.value = bill
    }
}
