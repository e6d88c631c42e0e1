/*
 * Shows the property list from the shared UI state as cards, with an editor dialog for adding or
 * changing a property and a confirmation dialog for deleting one. Two local state slots drive the
 * dialogs, and each dialog shows only while its slot is non-null. Saving passes a trimmed copy of
 * the entity to the view model, which is also given a callback that closes the editor. A delete
 * button appears only for properties that no bill or deadline references.
 */
package com.example.belladex.ui.screens.properties

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.belladex.data.local.entity.PropertyEntity
import com.example.belladex.data.local.entity.PropertyType
import com.example.belladex.ui.CasaUiState
import com.example.belladex.ui.CasaViewModel
import com.example.belladex.ui.components.Choice
import com.example.belladex.ui.components.DeleteConfirmation
import com.example.belladex.ui.components.Editor
import com.example.belladex.ui.components.label
import com.example.belladex.ui.navigation.Page

@Composable
fun PropertiesScreen(state: CasaUiState, model: CasaViewModel, onSettings: () -> Unit) {
    // A non-null value opens the editor; the "Nuovo immobile" button puts a blank entity here,
    // which the title check treats as new when its id is 0.
    var editor by remember { mutableStateOf<PropertyEntity?>(null) }
    var deleteTarget by remember { mutableStateOf<PropertyEntity?>(null) }

    Page {
        item { Text("Immobili", style = MaterialTheme.typography.headlineSmall) }
        item { Button(onClick = { editor = PropertyEntity(name = "") }) { Text("Nuovo immobile") } }
        item { OutlinedButton(onClick = onSettings) { Text("Impostazioni") } }
        // Keying by id keeps each card tied to its property when the list reorders or changes.
        items(state.properties, key = { it.id }) { property ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(property.name, style = MaterialTheme.typography.titleLarge)
                    Text(property.type.label())
                    property.address?.let { Text(it) }
                    TextButton(onClick = { editor = property }) { Text("Modifica") }
                    // Each card scans all bills and deadlines, so the work grows with properties
                    // times linked entries.
                    val linked = state.bills.any { it.propertyId == property.id } || state.deadlines.any { it.propertyId == property.id }
                    if (!linked) TextButton(onClick = { deleteTarget = property }, enabled = !state.saving) { Text("Elimina") }
                    else Text("Per eliminare questo immobile, sposta o elimina prima le voci associate.", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    deleteTarget?.let { property ->
        DeleteConfirmation(
            title = "Eliminare l’immobile?",
            message = "«${property.name}» verrà rimosso definitivamente.",
            saving = state.saving,
            onDismiss = { deleteTarget = null },
            onConfirm = { deleteTarget = null; model.deleteProperty(property.id) },
        )
    }

    editor?.let { property ->
        var name by remember { mutableStateOf(property.name) }
        var address by remember { mutableStateOf(property.address.orEmpty()) }
        var notes by remember { mutableStateOf(property.notes.orEmpty()) }
        var type by remember { mutableStateOf(property.type) }
        Editor(
            title = if (property.id == 0L) "Nuovo immobile" else "Modifica immobile",
            saving = state.saving,
            onDismiss = { editor = null },
            canSave = name.isNotBlank(),
            onSave = {
                val updated = property.copy(name = name.trim(), address = address.trim().ifBlank { null }, type = type, notes = notes.trim().ifBlank { null })
                model.saveProperty(updated) { editor = null }
            },
        ) {
            OutlinedTextField(name, { name = it }, label = { Text("Nome *") }, singleLine = true)
            // Every PropertyType entry is offered, each shown by its label().
            Choice("Tipo", type, PropertyType.entries, { it.label() }) { type = it }
            OutlinedTextField(address, { address = it }, label = { Text("Indirizzo") }, singleLine = true)
            OutlinedTextField(notes, { notes = it }, label = { Text("Note") })
        }
    }
}
