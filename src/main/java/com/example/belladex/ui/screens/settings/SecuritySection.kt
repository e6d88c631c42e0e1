/*
 * Renders the security group as a lazy-list item. It offers one row to set or change the password
 * and, only when a password exists, rows to lock now or remove it. The password rows change
 * nothing themselves. They write to the shared passwordAction state: false for set or change, true
 * for remove. The holder of that state reacts to the change.
 */
package com.example.belladex.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.belladex.ui.CasaUiState

internal class SecuritySection(
    private val hasPassword: Boolean,
    private val state: CasaUiState,
    private val lock: () -> Unit,
    private val passwordAction: MutableState<Boolean?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsGroup("Sicurezza") {
            SettingsRow(
                title = if (hasPassword) "Cambia password" else "Imposta password",
                detail = "Proteggi l’accesso all’app all’avvio.",
                onClick = {
                    passwordAction.value = false
                },
            )
            // Without a password the lock and remove rows are not shown. Lock is also disabled
            // while state.saving is true, and it calls the lock callback directly.
            if (hasPassword) {
                HorizontalDivider()
                SettingsRow(title = "Blocca ora", detail = "Richiedi subito la password.", enabled = !state.saving, onClick = lock)
                HorizontalDivider()
                SettingsRow(
                    title = "Rimuovi password",
                    onClick = {
                        passwordAction.value = true
                    },
                )
            }
        }
    }
}
