/*
 * Holds the snapshot of properties, bills and deadlines that a backup archive carries, and checks
 * that the snapshot is consistent with itself before it is written out or restored. The paths
 * property collects the attachment paths that bills and deadlines reference. Every rule in
 * validate goes through require, so the first rule that fails throws IllegalArgumentException.
 */
package com.example.belladex.data.storage

import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.DeadlineEntity
import com.example.belladex.data.local.entity.PropertyEntity
import kotlinx.serialization.Serializable

@Serializable
data class BackupManifest(
    val format: Int = 1,
    val properties: List<PropertyEntity>,
    val bills: List<BillEntity>,
    val deadlines: List<DeadlineEntity>
) {
    /**
     * Bills and deadlines with a null attachmentPath are skipped. The set merges duplicates, so
     * two records sharing one file yield one path.
     */
    val paths: Set<String> get() =
        (bills.mapNotNull { it.attachmentPath } + deadlines.mapNotNull { it.attachmentPath }).toSet()

    fun validate() {
        // Format 1 is the only version accepted.
        require(format == 1)
        val propertyIds = properties.map { property -> property.id }.toSet()
        require(propertyIds.size == properties.size && propertyIds.all { id -> id > 0 })
        require(properties.map { property -> property.name }.distinct().size == properties.size && properties.all { property -> property.name.isNotBlank() })

        require(bills.map { bill -> bill.id }.distinct().size == bills.size)
        // The `!= false` lets a null consumptionValue pass. A value that is present must be finite
        // and not negative.
        require(bills.all { b ->
            b.id > 0 && b.propertyId in propertyIds && b.providerName.isNotBlank() &&
                b.reminderDaysBefore in 0..365 && b.consumptionValue?.let { !it.isInfinite() && !it.isNaN() && it >= 0 } != false
        })
        val deadlineIds = deadlines.map { deadline -> deadline.id }.toSet()
        val previousIds = deadlines.mapNotNull { deadline -> deadline.previousOccurrenceId }
        // Each deadline may be named as the previous occurrence by at most one other deadline, so
        // occurrence chains never branch.
        require(deadlineIds.size == deadlines.size && previousIds.distinct().size == previousIds.size)
        require(deadlines.all { d ->
            d.id > 0 && (d.propertyId == null || d.propertyId in propertyIds) && d.title.isNotBlank() &&
                d.reminderDaysBefore in 0..365 && (d.recurrenceMonths == null || d.recurrenceMonths in 1..120) &&
                (d.previousOccurrenceId == null || d.previousOccurrenceId in deadlineIds && d.previousOccurrenceId < d.id)
        })
        // The pattern allows only an optional "attachments/" prefix and a 36-character name of hex
        // digits and dashes with an extension.
        paths.forEach { path -> require(path.matches(backupPath)) }
    }
}
