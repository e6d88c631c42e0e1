package com.example.belladex.data.local.entity

import kotlinx.serialization.Serializable

/**
 * Only name lacks a default, so decoding requires it; enum type encodes by constant name.
 */
@Serializable
data class PropertyEntity(
    val id: Long = 0,
    val name: String,
    val address: String? = null,
    val type: PropertyType = PropertyType.ALTRO,
    val notes: String? = null
)
