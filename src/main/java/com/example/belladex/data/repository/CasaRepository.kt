/*
 * Wraps the Room DAO to expose property, bill and deadline lists as Flows and to save or delete
 * rows. Deleting a bill or deadline runs a lambda inside one database transaction that removes the
 * row and returns its attachment path. The file is then deleted on the IO dispatcher.
 */
package com.example.belladex.data.repository

import androidx.room.withTransaction
import com.example.belladex.data.local.AppDatabase
import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.DeadlineEntity
import com.example.belladex.data.local.entity.PropertyEntity
import com.example.belladex.data.storage.AttachmentStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/** Transactional boundary that keeps Room data and private attachment files consistent. */
class CasaRepository(
    private val database: AppDatabase,
    private val attachments: AttachmentStorage
) {
    private val dao = database.casaDao()

    fun observeProperties(): Flow<List<PropertyEntity>> = dao.observeProperties()

    fun observeBills(propertyId: Long? = null): Flow<List<BillEntity>> = dao.observeBills(propertyId)

    fun observeDeadlines(propertyId: Long? = null): Flow<List<DeadlineEntity>> = dao.observeDeadlines(propertyId)

    // Id 0 is a new row; any other id updates the stored one.
    suspend fun saveProperty(property: PropertyEntity): Long =
        if (property.id == 0L) dao.saveProperty(property) else property.id.also { dao.updateProperty(property) }

    suspend fun saveBill(bill: BillEntity): Long =
        if (bill.id == 0L) dao.saveBill(bill) else bill.id.also { dao.updateBill(bill) }

    /**
     * Unlike the other saves, the id is not checked here, so the result is whatever
     * dao.saveDeadline returns.
     */
    suspend fun saveDeadline(deadline: DeadlineEntity): Long = dao.saveDeadline(deadline)

    suspend fun setDeadlineCompleted(id: Long, completed: Boolean) {
        dao.setDeadlineCompleted(id, completed)
    }

    /**
     * True when the DAO reports at least one deleted row.
     */
    suspend fun deleteEmptyProperty(id: Long): Boolean = dao.deleteEmptyProperty(id) > 0

    /**
     * The attachment path is read before the row is deleted, so it is still available afterwards.
     */
    suspend fun deleteBill(id: Long) = deleteDocument { dao.billAttachment(id).also { dao.deleteBill(id) } }

    suspend fun deleteDeadline(id: Long) = deleteDocument {
        // A missing deadline yields null, so no file is touched.
        dao.findDeadline(id)?.also {
            dao.deleteDeadline(id)
            // The deleted id and its previousOccurrenceId go to reconnectOccurrence in the same
            // transaction.
            dao.reconnectOccurrence(id, it.previousOccurrenceId)
        }?.attachmentPath
    }

    private suspend fun deleteDocument(remove: suspend () -> String?) {
        // NonCancellable keeps a cancelled caller from stopping between the commit and the file
        // deletion.
        withContext(Dispatchers.IO + NonCancellable) {
            // The file is only removed when no remaining record still references it.
            val path = database.withTransaction { remove()?.takeIf { !dao.usesAttachment(it) } }
            if (path != null) {
                // runCatching ignores file-deletion failures, so the committed row deletion stands
                // even if the file remains.
                runCatching { attachments.resolve(path).delete() }
            }
        }
    }
}
