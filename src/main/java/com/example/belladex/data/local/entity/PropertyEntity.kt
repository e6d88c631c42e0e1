/*
 * Defines a serializable Room row for a property whose name must be unique across the table.
 */
package com.example.belladex.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Serializable
@Entity(tableName = "properties", indices = [Index(value = ["name"], unique = true)])
data class PropertyEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val address: String? = null,
    val type: PropertyType = PropertyType.ALTRO,
    val notes: String? = null
)
