/*
 * Formats money, dates and enum values as Italian display text, and converts amounts between whole
 * cents and the comma-decimal text the editors use. Both money and centsInput turn cents into a
 * two-decimal BigDecimal, and parseCents reverses centsInput by removing dots and swapping the
 * comma back.
 */
package com.example.belladex.ui.components

import com.example.belladex.data.local.entity.ConsumptionUnit
import com.example.belladex.data.local.entity.DeadlineCategory
import com.example.belladex.data.local.entity.PropertyType
import com.example.belladex.data.local.entity.UtilityType
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * BigDecimal.valueOf(cents, 2) makes 123456 exactly 1234.56 with no floating-point step, and the
 * Italy locale then supplies the euro sign, comma decimals and dot grouping.
 */
fun money(cents: Long): String =
    NumberFormat.getCurrencyInstance(Locale.ITALY)
        .format(BigDecimal.valueOf(cents, 2))

fun dateLabel(date: LocalDate): String =
    date.format(DateTimeFormatter.ofPattern("dd/MM/uuuu"))

/**
 * The when has no else, so adding a UtilityType constant stops compilation until it gets a label
 * here.
 */
fun UtilityType.label(): String = when (this) {
    UtilityType.LUCE -> "Luce"
    UtilityType.GAS -> "Gas"
    UtilityType.ACQUA -> "Acqua"
    UtilityType.INTERNET -> "Internet"
    UtilityType.RIFIUTI_TARI -> "TARI"
    UtilityType.CONDOMINIO -> "Condominio"
    UtilityType.ALTRO -> "Altro"
}

/**
 * Only the three metered types have a unit, so callers must handle null for the others, for
 * example by hiding consumption fields.
 */
fun UtilityType.unit(): ConsumptionUnit? = when (this) {
    UtilityType.LUCE -> ConsumptionUnit.kWh
    UtilityType.GAS -> ConsumptionUnit.Smc
    UtilityType.ACQUA -> ConsumptionUnit.m3
    else -> null
}

/**
 * Labels are fixed Italian display text, not the enum names, so they are for display only and
 * should not be parsed back.
 */
fun DeadlineCategory.label(): String = when (this) {
    DeadlineCategory.TASSA_CASA -> "Tassa sulla casa"
    DeadlineCategory.MANUTENZIONE -> "Manutenzione"
    DeadlineCategory.ASSICURAZIONE -> "Assicurazione"
    DeadlineCategory.GARANZIA -> "Garanzia"
    DeadlineCategory.ALTRO -> "Altro"
}

fun PropertyType.label(): String = when (this) {
    PropertyType.PRIMA_CASA -> "Prima casa"
    PropertyType.SECONDA_CASA -> "Seconda casa"
    PropertyType.PERTINENZA -> "Pertinenza"
    PropertyType.ALTRO -> "Altro"
}

/** m3 shows as m³, the other units by name. */
fun ConsumptionUnit.label(): String = if (this == ConsumptionUnit.m3) "m³" else name

/** Drops a zero fraction and uses the Italian comma: 12.0 gives "12", 12.5 gives "12,5". */
fun Double.trimDecimal(): String = BigDecimal.valueOf(this).stripTrailingZeros().toPlainString().replace('.', ',')

/** "12", "12,3", "12,34" or "1.234,56" as cents; null when malformed. */
fun String.parseCents(): Long? = trim()
    .takeIf { it.matches(Regex("""(?:\d{1,3}(?:\.\d{3})+|\d+)(?:,\d{1,2})?""")) }
    ?.let { runCatching { BigDecimal(it.replace(".", "").replace(',', '.')).movePointRight(2).longValueExact() }.getOrNull() }

/** Cents as the editors' amount text ("1234,56"), which parseCents reads back; "" for null. */
fun Long?.centsInput(): String = this?.let { BigDecimal.valueOf(it, 2).toPlainString().replace('.', ',') }.orEmpty()
