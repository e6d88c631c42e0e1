/*
 * Declares four property type constants; PropertyEntity defaults to ALTRO.
 */
package com.example.belladex.data.local.entity

enum class PropertyType {
    PRIMA_CASA, SECONDA_CASA, PERTINENZA, ALTRO
}
