/*
 * Defines one bill as a Room row in the "bills" table that can also be serialized with
 * kotlinx.serialization, where LocalDateSerializer converts its dates. Each bill belongs to a
 * property: propertyId must match an id in PropertyEntity, and it is indexed for lookups by
 * property.
 */
package com.example.belladex.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.example.belladex.data.storage.LocalDateSerializer
import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * An id of 0 lets Room generate the key on insert. directDebit and reminderDaysBefore carry SQL
 * defaults that match their Kotlin defaults. A due date of 10 March with the default 3 gives a
 * reminderDate of 7 March.
 */
@Serializable
@Entity(
    tableName = "bills",
    foreignKeys = [ForeignKey(entity = PropertyEntity::class, parentColumns = ["id"], childColumns = ["propertyId"])],
    indices = [Index("propertyId")],
)
data class BillEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val propertyId: Long,
    val utilityType: UtilityType,
    val providerName: String,
    val amountCents: Long?,
    val consumptionValue: Double? = null,
    val consumptionUnit: ConsumptionUnit? = null,
    @Serializable(with = LocalDateSerializer::class) val periodStart: LocalDate? = null,
    @Serializable(with = LocalDateSerializer::class) val periodEnd: LocalDate? = null,
    @Serializable(with = LocalDateSerializer::class) val dueDate: LocalDate,
    val isPaid: Boolean = false,
    @Serializable(with = LocalDateSerializer::class) val paidDate: LocalDate? = null,
    val attachmentPath: String? = null,
    val notes: String? = null,
    @ColumnInfo(defaultValue = "0") val directDebit: Boolean = false,
    @ColumnInfo(defaultValue = "3") val reminderDaysBefore: Int = 3
) {
    /** The day the reminder fires: the due date less reminderDaysBefore. */
    val reminderDate: LocalDate get() = dueDate.minusDays(reminderDaysBefore.toLong())
}
