/*
 * Shows the OCR button's text, switching to a progress label while reading is true so the button
 * reflects a read in progress.
 */
package com.example.belladex.ui.screens.bills

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.OcrButtonLabel(reading: MutableState<Boolean>) {
    Text(if (reading.value) "Lettura in corso…" else "Leggi con OCR")
}
