/*
 * Declares the fixed set of five constants for classifying deadlines.
 */
package com.example.belladex.data.local.entity

enum class DeadlineCategory {
    TASSA_CASA, MANUTENZIONE, ASSICURAZIONE, GARANZIA, ALTRO
}
