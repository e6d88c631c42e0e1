/*
 * Shows the app's Compose interface and first asks for unlocking when a password is stored and the
 * current session is not yet unlocked. A CasaViewModel built from an AppContainer carries the
 * session flag. Password presence and theme are read from AppPreferences once and then held as
 * Compose state, so callbacks from navigation swap between the unlock screen and the main
 * navigation, or restyle the app, without re-reading preferences.
 */
package com.example.belladex.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.belladex.AppContainer
import com.example.belladex.data.storage.AppPreferences
import com.example.belladex.ui.navigation.CasaNavigation
import com.example.belladex.ui.screens.settings.UnlockScreen
import com.example.belladex.ui.theme.CasaTheme

class CasaActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The factory only runs when this activity has no stored instance yet, so the view model
        // and its unlocked flag survive configuration changes.
        val viewModel = ViewModelProvider(this, viewModelFactory { initializer { CasaViewModel(AppContainer(applicationContext)) } })[CasaViewModel::class.java]
        val prefs = AppPreferences(applicationContext)
        setContent {
            var hasPassword by remember { mutableStateOf(prefs.hasPassword) }
            var theme by remember { mutableStateOf(prefs.theme) }
            CasaTheme(theme) {
                // A successful unlock marks the session unlocked; the other callback ends the
                // whole task.
                if (hasPassword && !viewModel.sessionUnlocked) UnlockScreen(prefs, { viewModel.sessionUnlocked = true }, this::finishAndRemoveTask)
                else CasaNavigation(viewModel, prefs, hasPassword,
                    { viewModel.sessionUnlocked = true; hasPassword = it }, { viewModel.sessionUnlocked = false },
                    theme, { prefs.theme = it; theme = it }, this::finishAndRemoveTask)
            }
        }
    }
}
