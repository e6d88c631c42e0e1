/*
 * Shows two tappable settings rows, split by a divider, that only set the caller's about or
 * donation flag to true. The owner of those states decides what to show and when to reset them.
 */
package com.example.belladex.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun ColumnScope.AboutGroupContent(
    version: String,
    showAbout: MutableState<Boolean>,
    showDonation: MutableState<Boolean>
) {
    // The click lambda is wrapped in remember, so the same instance is handed to SettingsRow on
    // every recomposition.
    SettingsRow(
        title = "Cruscotto Casa · Versione $version",
        detail = "Software gratuito, licenza e avvertenze.",
        onClick = remember {
            { showAbout.value = true }
        }
    )
    HorizontalDivider()
    SettingsRow(
        title = "Fai una donazione",
        detail = "Sostieni lo sviluppo. La donazione è facoltativa.",
        onClick = remember {
            { showDonation.value = true }
        }
    )
}
