package com.example.belladex.ui.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.belladex.ui.CasaViewModel
import com.example.belladex.ui.components.Choice

/** The tabs' header: title, property filter, settings and close actions, progress while saving. */
@Composable
fun CasaHeader(model: CasaViewModel, onSettings: () -> Unit, onClose: () -> Unit, loading: Boolean) {
    val state by model.state.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Cruscotto Casa", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, contentDescription = "Impostazioni") }
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Chiudi l’app") }
        }
        // A null id shows every property.
        Row(Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
            Choice("Immobile", state.propertyId, listOf<Long?>(null) + state.properties.map { it.id },
                { id -> state.properties.firstOrNull { it.id == id }?.name ?: "Tutti gli immobili" }, model::select)
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

/** A back arrow and the title, for screens outside the tabs. */
@Composable
fun ScreenHeader(title: String, onBack: () -> Unit, loading: Boolean) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Indietro") }
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
