/*
 * Compose screens for the app's password lock: a full-screen unlock gate and a dialog that sets,
 * changes or removes the password. Both keep what the user typed in remembered state. Both call
 * suspend methods on AppPreferences from a coroutine launched in the composition's scope, and
 * report success only through the callbacks they are given. While a call runs, an inProgress flag
 * disables fields and buttons. It is reset only on failure, since on success the caller is
 * expected to replace the UI. Every text input goes through PasswordField, which masks input and
 * caps its length.
 */
package com.example.belladex.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.belladex.data.storage.AppPreferences
import com.example.belladex.data.storage.PasswordChangeResult
import kotlinx.coroutines.launch

/**
 * Shared by both screens so that every password entry is masked, single-line, full-width and opens
 * the password keyboard.
 */
@Composable
private fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean
) = OutlinedTextField(
    value = value,
    // Input longer than 128 characters is ignored
    onValueChange = { if (it.length <= 128) onValueChange(it) },
    modifier = Modifier.fillMaxWidth(),
    enabled = enabled,
    label = { Text(label) },
    visualTransformation = PasswordVisualTransformation(),
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    singleLine = true
)

/**
 * App bloccata da una password: resta visibile solo questa schermata finché
 * non viene inserita quella giusta.
 */
@Composable
fun UnlockScreen(
    preferences: AppPreferences,
    unlock: () -> Unit,
    close: () -> Unit
) {
    // The typed text, kept across recompositions but lost if this screen leaves the composition.
    var password by remember { mutableStateOf("") }
    // True from the tap on the unlock button until verification fails, so it also locks the field.
    var inProgress by remember { mutableStateOf(false) }
    // Shows the error line. Any edit clears it, so the message disappears as soon as the user
    // retypes.
    var wrong by remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when the screen leaves the composition, for example
    // after unlock() swaps it out.
    val scope = rememberCoroutineScope()

    Surface(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Cruscotto Casa", style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(16.dp))
            PasswordField(
                value = password,
                onValueChange = {
                    password = it
                    wrong = false
                },
                label = "Password",
                enabled = !inProgress
            )
            if (wrong) {
                Text("Password errata.", color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(12.dp))
            // Disabled while a check runs or the field is empty, so an empty string is never sent
            // to verifyPassword.
            Button(
                enabled = !inProgress && password.isNotEmpty(),
                onClick = {
                    inProgress = true
                    scope.launch {
                        // On success inProgress stays true, so the field and button remain
                        // disabled until the caller removes this screen.
                        if (preferences.verifyPassword(password)) {
                            unlock()
                        } else {
                            // The typed password is kept rather than cleared, so the user can
                            // correct it.
                            wrong = true
                            inProgress = false
                        }
                    }
                }
            ) { Text("Sblocca") }
            // Not tied to inProgress, so the user can leave even while a check is pending.
            TextButton(onClick = close) { Text("Esci dall'app") }
        }
    }
}

/**
 * Imposta, cambia o rimuove la password.
 *
 * Cambiare la password ne chiede prima la corrente; rimuoverla anche.
 */
@Composable
fun PasswordDialog(
    preferences: AppPreferences,
    existing: Boolean,
    remove: Boolean,
    dismiss: () -> Unit,
    saved: () -> Unit
) {
    // current is used for change and remove; new and repeat only when setting or changing. error
    // is never reset to null, only replaced by the next failure's text.
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var inProgress by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Back presses and outside taps are ignored while a save runs, so the dialog cannot vanish
    // mid-call.
    AlertDialog(
        onDismissRequest = { if (!inProgress) dismiss() },
        title = {
            Text(
                when {
                    remove -> "Rimuovi password"
                    existing -> "Cambia password"
                    else -> "Imposta password"
                }
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shown whenever a password already exists, which covers both changing and
                // removing it.
                if (existing) {
                    PasswordField(
                        value = current,
                        onValueChange = { current = it },
                        label = "Password attuale",
                        enabled = !inProgress
                    )
                }
                // In removal mode only the current password is asked for.
                if (!remove) {
                    PasswordField(
                        value = new,
                        onValueChange = { new = it },
                        label = "Nuova password",
                        enabled = !inProgress
                    )
                    PasswordField(
                        value = repeat,
                        onValueChange = { repeat = it },
                        label = "Ripeti la password",
                        enabled = !inProgress
                    )
                    Text(
                        "Usa almeno 8 caratteri. La password resta sul dispositivo " +
                            "e non può essere recuperata."
                    )
                }
                if (error != null) {
                    Text(error!!, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !inProgress &&
                    (!existing || current.isNotEmpty()) &&
                    (remove || (new.length >= 8 && new == repeat && new.isNotBlank())),
                onClick = {
                    inProgress = true
                    scope.launch {
                        // The button already required new to have at least 8 characters, to equal
                        // repeat and not be blank. Eight spaces pass the length and match checks
                        // but are rejected by isNotBlank. With remove set, only a non-empty
                        // current is needed.
                        val outcome = when {
                            remove -> preferences.removePassword(current)
                            existing -> preferences.changePassword(current, new)
                            else -> {
                                // setPassword returns no result, so a first-time set is treated as
                                // Success.
                                preferences.setPassword(new)
                                PasswordChangeResult.Success
                            }
                        }
                        // Each failure shows its message and clears inProgress so the fields
                        // reopen for another try. Success calls saved() and leaves the dialog
                        // locked.
                        when (outcome) {
                            PasswordChangeResult.Success -> saved()
                            PasswordChangeResult.WrongCurrentPassword -> {
                                error = "Password attuale errata."
                                inProgress = false
                            }
                            PasswordChangeResult.WeakNewPassword -> {
                                error = "La nuova password è troppo corta."
                                inProgress = false
                            }
                        }
                    }
                }
            ) { Text(if (remove) "Rimuovi" else "Salva") }
        },
        dismissButton = {
            TextButton(onClick = dismiss, enabled = !inProgress) { Text("Annulla") }
        }
    )
}
