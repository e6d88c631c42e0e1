/*
 * Puts the about and donation rows inside a settings group titled for app information. It passes
 * the version and both flags through unchanged.
 */
package com.example.belladex.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.AboutSettingsGroup(
    version: String,
    showAbout: MutableState<Boolean>,
    showDonation: MutableState<Boolean>
) {
    SettingsGroup(title = "Informazioni sull’app") {
        AboutGroupContent(version, showAbout, showDonation)
    }
}
