/*
 * Stores one dated deadline as a Room row, optionally tied to a property, and can be serialized
 * with kotlinx, using LocalDateSerializer for its dates.
 */
package com.example.belladex.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.example.belladex.data.storage.LocalDateSerializer
import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * The unique index on previousOccurrenceId lets at most one deadline point back to a given
 * occurrence, while SQLite still allows many rows with null there.
 */
@Serializable
@Entity(
    tableName = "deadlines",
    foreignKeys = [ForeignKey(entity = PropertyEntity::class, parentColumns = ["id"], childColumns = ["propertyId"])],
    indices = [Index("propertyId"), Index(value = ["previousOccurrenceId"], unique = true)],
)
/**
 * Leaving id at 0 lets Room assign a key on insert.
 */
data class DeadlineEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val propertyId: Long?,
    val title: String,
    val category: DeadlineCategory,
    @Serializable(with = LocalDateSerializer::class) val dueDate: LocalDate,
    val recurrenceMonths: Int? = null,
    val estimatedAmountCents: Long? = null,
    val reminderDaysBefore: Int = 7,
    val isCompleted: Boolean = false,
    val attachmentPath: String? = null,
    val notes: String? = null,
    /** Data di acquisto del bene */
    @Serializable(with = LocalDateSerializer::class) val purchaseDate: LocalDate? = null,
    /** Occorrenza precedente (per ricorrenze) */
    val previousOccurrenceId: Long? = null
)
