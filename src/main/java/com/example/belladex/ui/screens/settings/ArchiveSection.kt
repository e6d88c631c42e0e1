/*
 * Renders the archive group as a lazy-list item, with one row to export a backup and one to
 * restore it. Neither row touches files itself. Each only launches a launcher from the caller, so
 * the chosen Uri is handled wherever that launcher was registered.
 */
package com.example.belladex.ui.screens.settings

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import com.example.belladex.ui.CasaUiState

internal class ArchiveSection(
    private val state: CasaUiState,
    private val export: ManagedActivityResultLauncher<String, Uri?>,
    private val restore: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsGroup("Archivio") {
            // Both rows are disabled while state.saving is true, so no export or restore can start
            // during a save.
            SettingsRow(
                title = "Esporta backup",
                detail = "Salva dati e allegati in un file ZIP in chiaro.",
                enabled = !state.saving,
                onClick = { export.launch("cruscotto-casa-backup.zip") },
            )
            HorizontalDivider()
            // The launcher input is the two ZIP MIME types.
            SettingsRow(
                title = "Ripristina backup",
                detail = "Carica un archivio salvato.",
                enabled = !state.saving,
                onClick = { restore.launch(arrayOf("application/zip", "application/x-zip-compressed")) },
            )
        }
    }
}
