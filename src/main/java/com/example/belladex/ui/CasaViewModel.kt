/*
 * Exposes properties, bills and deadlines as one UI state and runs every write through a single
 * guarded operation. The repository's three observed lists, the selected property id and the
 * current Operation are merged into CasaUiState, so a change to any of them emits a new state.
 * Each save, delete, backup or restore goes through runOperation, which marks saving, runs the
 * call in viewModelScope, then either clears the flag and calls done or records an error message.
 */
package com.example.belladex.ui

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.belladex.AppContainer
import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.DeadlineEntity
import com.example.belladex.data.local.entity.PropertyEntity
import com.example.belladex.data.repository.CasaRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the in-flight flag and the last error together, so one assignment replaces both; a fresh
 * Operation() means idle with no error.
 */
private data class Operation(val saving: Boolean = false, val error: String? = null)

class CasaViewModel(private val container: AppContainer) : ViewModel() {
    private val repository = container.repository
    /**
     * Kept as Compose state outside the combined flow, so restore and delete never reset it.
     */
    var sessionUnlocked by mutableStateOf(false)

    private val propertyId = MutableStateFlow<Long?>(null)
    private val operation = MutableStateFlow(Operation())

    val state = combine(
        repository.observeProperties(), repository.observeBills(), repository.observeDeadlines(), propertyId, operation
    ) { properties, bills, deadlines, selected, op ->
        CasaUiState(properties, bills, deadlines, selected, op.saving, op.error)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), CasaUiState())

    fun select(id: Long?) { propertyId.value = id }
    fun clearError() { operation.update { it.copy(error = null) } }

    fun saveProperty(property: PropertyEntity, done: () -> Unit) = runOperation(done) { repository.saveProperty(property) }
    fun saveBill(bill: BillEntity, source: Uri?, done: () -> Unit = {}) = runOperation(done) {
        // When no new file is given, path is null and the bill keeps its existing attachmentPath.
        withAttachment(source) { path -> repository.saveBill(bill.copy(attachmentPath = path ?: bill.attachmentPath)) }
    }
    fun saveDeadline(deadline: DeadlineEntity, source: Uri?, done: () -> Unit = {}) = runOperation(done) {
        withAttachment(source) { path -> repository.saveDeadline(deadline.copy(attachmentPath = path ?: deadline.attachmentPath)) }
    }
    fun setDeadlineCompleted(id: Long, completed: Boolean) = runOperation({}) {
        repository.setDeadlineCompleted(id, completed)
    }

    fun deleteBill(id: Long) = runOperation({}, "Impossibile eliminare la bolletta.") { repository.deleteBill(id) }
    fun deleteDeadline(id: Long) = runOperation({}, "Impossibile eliminare la scadenza.") { repository.deleteDeadline(id) }
    fun deleteProperty(id: Long) = runOperation({}, "Sposta o elimina prima le bollette e le scadenze associate all’immobile.") {
        // A false result from deleteEmptyProperty makes check throw, which runOperation turns into
        // the message above; the selection is cleared only after a successful delete.
        check(repository.deleteEmptyProperty(id))
        if (propertyId.value == id) propertyId.value = null
    }
    fun exportBackup(uri: Uri, done: () -> Unit) = runOperation(done, "Impossibile creare il backup. Controlla gli allegati e lo spazio disponibile.") {
        container.backup.export(uri)
    }
    fun restoreBackup(uri: Uri, done: () -> Unit) = runOperation(done, "Ripristino non riuscito. Controlla che il file sia un backup valido di Cruscotto Casa.") {
        // The selection is cleared only once restore returns without throwing.
        container.backup.restore(uri); propertyId.value = null
    }

    // Imports the attachment first; if saving then fails, the copied file is removed again.
    private suspend fun withAttachment(source: Uri?, save: suspend (String?) -> Unit) {
        val path = source?.let { container.attachments.importFile(it) }
        try { save(path) } catch (failure: Exception) { path?.let { container.attachments.resolve(it).delete() }; throw failure }
    }

    // Runs one operation at a time; requests made while another is in progress are ignored.
    private fun runOperation(done: () -> Unit, errorMessage: String = "Operazione non riuscita. Controlla i dati inseriti e riprova.", action: suspend () -> Unit) {
        // Saving is set before launch, so a second call arriving while the first coroutine runs
        // returns here without running its action or done.
        if (operation.value.saving) return
        operation.value = Operation(saving = true)
        viewModelScope.launch {
            try {
                action()
                operation.value = Operation()
                done()
            } catch (cancelled: CancellationException) {
                operation.value = Operation(); throw cancelled
            } catch (failure: Exception) {
                // On failure done is never called, and the stored message stays in the state until
                // clearError or the next operation replaces it.
                operation.value = Operation(error = errorMessage)
            }
        }
    }
}
