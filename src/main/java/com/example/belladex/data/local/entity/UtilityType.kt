/*
 * Declares the fixed set of seven utility kinds as constants.
 */
package com.example.belladex.data.local.entity

enum class UtilityType {
    LUCE, GAS, ACQUA, INTERNET, RIFIUTI_TARI, CONDOMINIO, ALTRO
}
