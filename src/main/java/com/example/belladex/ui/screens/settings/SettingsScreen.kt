/*
 * Builds the settings page and owns all of its dialog state and system launchers. SettingsScreen
 * keeps the password action, the pending restore file and the about and donation flags, plus
 * launchers for creating a backup file, picking one to restore and asking for notification
 * permission. It hands these to section objects that render inside Page, then draws whichever
 * dialogs that state asks for below the list. The sections change state or start a launcher, and
 * the dialogs clear it again. SettingsGroup and SettingsRow are the shared building blocks: a
 * titled outlined card and a full-width clickable row.
 */
package com.example.belladex.ui.screens.settings

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.belladex.data.storage.AppPreferences
import com.example.belladex.service.notification.ReminderWorker
import com.example.belladex.ui.CasaUiState
import com.example.belladex.ui.CasaViewModel
import com.example.belladex.ui.navigation.Page

private const val DONATION_URL = "https://www.sostegno.example/dona/"

@Composable
fun SettingsScreen(
    state: CasaUiState, model: CasaViewModel, preferences: AppPreferences, passwordEnabled: Boolean,
    onPasswordChange: (Boolean) -> Unit, lock: () -> Unit, theme: String, onTheme: (String) -> Unit
) {
    val context = LocalContext.current
    // Remembered per context so the package manager lookup runs once, not on every recomposition.
    val appVersion = remember(context) { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
    // Null means no password dialog is shown. Otherwise SecuritySection set it: false to set or
    // change the password, true to remove it.
    val passwordAction = remember { mutableStateOf<Boolean?>(null) }
    var restoreUri by remember { mutableStateOf<Uri?>(null) }
    val showAbout = remember { mutableStateOf(false) }
    val showDonation = remember { mutableStateOf(false) }
    // The callback gets a null uri when the user cancels the file picker, so nothing is exported.
    // The toast appears only when the model calls back.
    val createBackup = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let { model.exportBackup(it) { Toast.makeText(context, "Backup salvato.", Toast.LENGTH_SHORT).show() } }
    }
    // The chosen file is only restored after the user confirms in the dialog below.
    val restoreBackup = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> restoreUri = uri }
    // Reminders are scheduled only when permission is granted. A toast is shown either way, and a
    // refusal points the user to the Android settings.
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) ReminderWorker.schedule(context)
        Toast.makeText(context, if (granted) "Promemoria attivati." else "Consenti le notifiche nelle impostazioni di Android.", Toast.LENGTH_SHORT).show()
    }

    Page {
        item { Text("Impostazioni", style = MaterialTheme.typography.headlineSmall) }
        // Each section receives only the state and callbacks it needs. Opening a dialog means
        // writing the shared state held here, such as passwordAction or the launchers.
        item { with(SecuritySection(passwordEnabled, state, lock, passwordAction)) { invoke() } }
        item { with(ArchiveSection(state, createBackup, restoreBackup)) { invoke() } }
        item { with(PreferencesSection(notifications, context, theme, onTheme)) { invoke() } }
        item { AboutSettingsGroup(appVersion, showAbout, showDonation) }
        item { Spacer(Modifier.height(24.dp)) }
    }

    // Both dismissing and finishing clear passwordAction, which closes the dialog. On finish, the
    // caller gets preferences.hasPassword rather than the requested action, so the reported flag
    // matches what is actually stored.
    passwordAction.value?.let { setting -> PasswordDialog(preferences, passwordEnabled, setting, { passwordAction.value = null }) { passwordAction.value = null; onPasswordChange(preferences.hasPassword) } }
    // The confirm button clears restoreUri before starting the restore so the dialog closes at
    // once. It is disabled while state.saving is true, so a restore cannot start during a save.
    restoreUri?.let { uri ->
        AlertDialog(
            onDismissRequest = { restoreUri = null },
            confirmButton = { Button(onClick = { restoreUri = null; model.restoreBackup(uri) { Toast.makeText(context, "Backup ripristinato.", Toast.LENGTH_SHORT).show() } }, enabled = !state.saving) { Text("Ripristina") } },
            dismissButton = { TextButton(onClick = { restoreUri = null }) { Text("Annulla") } },
            title = { Text("Ripristinare il backup?") },
            text = { Text("I dati attuali verranno sostituiti con quelli del backup.") }
        )
    }
    if (showAbout.value) AlertDialog(
        onDismissRequest = { showAbout.value = false },
        confirmButton = { TextButton(onClick = { showAbout.value = false }) { Text("Chiudi") } },
        title = { Text("Cruscotto Casa · $appVersion") },
        text = { Text("Il cruscotto per la gestione della casa.") }
    )
    if (showDonation.value) AlertDialog(
        onDismissRequest = { showDonation.value = false },
        confirmButton = {
            Button(onClick = {
                try {
                    // The donation dialog stays open after this call. If no app can handle a VIEW
                    // intent for the link, ActivityNotFoundException is caught and a long toast
                    // shows the address instead.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DONATION_URL)))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(context, "Apri www.sostegno.example/dona/ nel browser.", Toast.LENGTH_LONG).show()
                }
            }) { Text("Dona") }
        },
        dismissButton = { TextButton(onClick = { showDonation.value = false }) { Text("Non ora") } },
        title = { Text("Sostieni il progetto") },
        text = { Text("Se l'app ti è utile, puoi fare una donazione.") }
    )
}

/**
 * The title sits above the card, not inside it, and content runs in a Column, so the rows a
 * section passes stack vertically inside one outlined card.
 */
@Composable
internal fun SettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 6.dp))
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(content = content)
    }
}

@Composable
internal fun SettingsRow(title: String, detail: String? = null, enabled: Boolean = true, onClick: () -> Unit) {
    // clickable comes before padding, so the whole row, padding included, responds to taps, and
    // heightIn keeps it at least 48dp tall. When enabled is false, clicks are ignored but the row
    // looks the same.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the leftover width, which pushes the chevron to the
        // trailing edge. The detail line appears only when it is non-null.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            detail?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        Text("›", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
    }
}
