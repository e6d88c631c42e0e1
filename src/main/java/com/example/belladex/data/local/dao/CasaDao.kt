/*
 * Declares the queries over properties, bills and deadlines: list queries return Flows that emit
 * again when their tables change, and writes suspend. For bills and deadlines a null property id
 * selects every property. Deadlines form chains through previousOccurrenceId, which
 * setDeadlineCompleted extends and reconnectOccurrence rewires.
 */
package com.example.belladex.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.DeadlineEntity
import com.example.belladex.data.local.entity.PropertyEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CasaDao {
    /**
     * PRIMA_CASA comes first, then SECONDA_CASA, then the rest, each group sorted by name ignoring
     * case.
     */
    @Query("SELECT * FROM properties ORDER BY CASE type WHEN 'PRIMA_CASA' THEN 0 WHEN 'SECONDA_CASA' THEN 1 ELSE 2 END, lower(name)")
    fun observeProperties(): Flow<List<PropertyEntity>>
    /**
     * With ABORT, a duplicate name breaks the unique index and throws instead of inserting.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun saveProperty(property: PropertyEntity): Long
    @Update suspend fun updateProperty(property: PropertyEntity)

    /**
     * Unpaid bills come first; dueDate is ISO text, so text order is date order.
     */
    @Query("""
        SELECT * FROM bills
        WHERE propertyId = :propertyId OR :propertyId IS NULL
        ORDER BY CASE WHEN isPaid = 1 THEN 1 ELSE 0 END, dueDate, utilityType
    """)
    fun observeBills(propertyId: Long?): Flow<List<BillEntity>>
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun saveBill(bill: BillEntity): Long
    @Update suspend fun updateBill(bill: BillEntity)
    @Query("DELETE FROM bills WHERE id = :id") suspend fun deleteBill(id: Long)
    @Query("SELECT attachmentPath FROM bills WHERE id = :id") suspend fun billAttachment(id: Long): String?

    @Query("""
        SELECT * FROM deadlines
        WHERE (propertyId = :propertyId OR :propertyId IS NULL)
        ORDER BY CASE WHEN isCompleted = 1 THEN 1 ELSE 0 END, dueDate, title
    """)
    fun observeDeadlines(propertyId: Long?): Flow<List<DeadlineEntity>>
    /**
     * REPLACE makes this both insert and update: id 0 gets a new id, while an existing id
     * overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveDeadline(deadline: DeadlineEntity): Long
    @Query("DELETE FROM deadlines WHERE id = :id") suspend fun deleteDeadline(id: Long)
    @Query("SELECT * FROM deadlines WHERE id = :id") suspend fun findDeadline(id: Long): DeadlineEntity?
    @Query("SELECT EXISTS(SELECT 1 FROM deadlines WHERE previousOccurrenceId = :id)")
    suspend fun hasNextOccurrence(id: Long): Boolean

    /**
     * Updates the completion flag; completing a recurring deadline (1..120 months)
     * creates its next occurrence once, linked through previousOccurrenceId.
     */
    @Transaction
    suspend fun setDeadlineCompleted(id: Long, completed: Boolean) {
        val current = findDeadline(id) ?: return
        // Returning on an unchanged flag keeps a repeated completion from doing anything.
        if (current.isCompleted == completed) return
        saveDeadline(current.copy(isCompleted = completed))
        // A null recurrence or one outside 1..120 stops here, after the flag is saved.
        val recurrence = current.recurrenceMonths?.takeIf { it in 1..120 } ?: return
        // The hasNextOccurrence check means that completing, reopening and completing again
        // creates only one follow-up. The copy clears the attachment and purchase date, and
        // plusMonths clamps, so the 31st plus one month lands on the last day of a shorter month.
        if (completed && !hasNextOccurrence(id)) saveDeadline(current.copy(
            id = 0,
            dueDate = current.dueDate.plusMonths(recurrence.toLong()),
            isCompleted = false, attachmentPath = null, purchaseDate = null, previousOccurrenceId = id,
        ))
    }

    /**
     * Returns 1 when the row is deleted, and 0 when the property is missing or still has bills or
     * deadlines.
     */
    @Query("DELETE FROM properties WHERE id = :id AND NOT EXISTS (SELECT 1 FROM bills WHERE propertyId = :id) AND NOT EXISTS (SELECT 1 FROM deadlines WHERE propertyId = :id)")
    suspend fun deleteEmptyProperty(id: Long): Int
    /**
     * A null parentId leaves the following deadline with no predecessor.
     */
    @Query("UPDATE deadlines SET previousOccurrenceId = :parentId WHERE previousOccurrenceId = :removedId")
    suspend fun reconnectOccurrence(removedId: Long, parentId: Long?)
    /**
     * True while any bill or deadline still names this path, so a path shared by several rows
     * counts as in use.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM bills WHERE attachmentPath = :path) OR EXISTS(SELECT 1 FROM deadlines WHERE attachmentPath = :path)")
    suspend fun usesAttachment(path: String): Boolean

    /**
     * Bills and deadlines reference properties, so clearing them before clearProperties leaves no
     * row pointing at a removed property.
     */
    @Query("DELETE FROM bills") suspend fun clearBills()
    @Query("DELETE FROM deadlines") suspend fun clearDeadlines()
    @Query("DELETE FROM properties") suspend fun clearProperties()
}
