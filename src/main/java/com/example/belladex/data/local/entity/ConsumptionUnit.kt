/*
 * Declares three unit constants, written in their measurement-symbol letter case.
 */
package com.example.belladex.data.local.entity

enum class ConsumptionUnit {
    kWh, Smc, m3
}
