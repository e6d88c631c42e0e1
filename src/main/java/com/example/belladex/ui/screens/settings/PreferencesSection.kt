/*
 * Renders the preferences group as a lazy-list item: rows to turn daily reminders on and off, and
 * a theme picker. Turning reminders on takes different paths by API level. Turning them off
 * cancels WorkManager work by name. The theme is read from a constructor value and written back
 * only through the onTheme callback.
 */
package com.example.belladex.ui.screens.settings

import android.Manifest
import android.content.Context
import android.os.Build
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.work.WorkManager

import com.example.belladex.service.notification.ReminderWorker
import com.example.belladex.ui.components.Choice

/**
 * theme is fixed for this instance, so the picker shows a new value only after the caller builds
 * the section again.
 */
internal class PreferencesSection(
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val context: Context,
    private val theme: String,
    private val onTheme: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsGroup("Preferenze") {
            SettingsRow(
                title = "Attiva promemoria",
                detail = "Controlla ogni giorno le scadenze.",
                onClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // On Android 13 and later this branch only asks for the notification
                        // permission and returns without scheduling. Scheduling is left to
                        // whatever handles this launcher's Boolean result. Older versions schedule
                        // at once.
                        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        return@SettingsRow
                    }
                    ReminderWorker.schedule(context)
                    Toast.makeText(context, "Promemoria attivati.", Toast.LENGTH_SHORT).show()
                },
            )
            HorizontalDivider()
            // The work is cancelled by its unique name, so this stops reminders only if they were
            // enqueued under "home-reminders".
            SettingsRow(
                title = "Disattiva promemoria",
                onClick = {
                    WorkManager.getInstance(context).cancelUniqueWork("home-reminders")
                    Toast.makeText(context, "Promemoria disattivati.", Toast.LENGTH_SHORT).show()
                },
            )
            HorizontalDivider()
            Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                // text maps "light" to Chiaro and "dark" to Scuro. Every other value, "system"
                // included, reads Sistema.
                Choice(
                    label = "Tema",
                    value = theme,
                    options = listOf("system", "light", "dark"),
                    text = { if (it == "light") "Chiaro" else if (it == "dark") "Scuro" else "Sistema" },
                    onSelect = onTheme,
                )
            }
        }
    }
}
