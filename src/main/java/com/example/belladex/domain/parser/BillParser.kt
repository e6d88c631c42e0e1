/*
 * Extracts bill fields from raw Italian bill text with one regex per field, then converts each
 * captured string into a typed value. A field stays null when its pattern fails to match or its
 * conversion fails. How many fields were found sets the draft's confidence.
 */
package com.example.belladex.domain.parser

import com.example.belladex.data.local.entity.UtilityType
import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

object BillParser {
    /**
     * Captures the first amount after a total or payable label, as either grouped thousands like
     * 1.234,56 or plain 45,80, always with two decimals.
     */
    private val amountPattern = Regex("""(?i)(?:totale\s+(?:da\s+pagare|bolletta|documento)|importo\s+(?:da\s+pagare|totale)|da\s+pagare)\s*:?\s*€?\s*(\d{1,3}(?:\.\d{3})+,\d{2}|\d+,\d{2})(?!\d)""")
    private const val DATE_TOKEN = """\d{1,2}[./-]\d{1,2}[./-]\d{4}"""
    private val datePattern = Regex("""(?i)(?:data\s+di\s+scadenza|scadenza|pagare\s+entro)\s*:?\s*($DATE_TOKEN)""")
    private val periodPattern = Regex(
        """(?i)\b(?:periodo\s+(?:di\s+fatturazione|fatturato|di\s+riferimento|di\s+consumo|dei\s+consumi)|fatturazione(?=\s+dal))\s*[:\-]?\s*(?:dal\s+)?($DATE_TOKEN)\s*(?:\b(?:al|fino\s+al)\b|[-–—])\s*($DATE_TOKEN)(?!\d)""",
    )
    private val consumptionPattern = Regex("""(?i)consumo(?:\s+fatturato|\s+totale)?\s*:?\s*(\d+(?:\.\d{3})*(?:,\d+)?)\s*(kwh|smc|m³|m3)(?!\w)""")
    private val providerPattern = Regex("""(?im)^(?:fornitore|venditore|gestore)[ \t]*:[ \t]*([^\r\n]+)""")
    /**
     * STRICT with uuuu rejects impossible dates such as 31/02/2024 rather than adjusting them.
     */
    private val italianDate: DateTimeFormatter = DateTimeFormatter.ofPattern("d/M/uuuu")
        .withResolverStyle(ResolverStyle.STRICT)

    fun parse(text: String): ParsedBillDraft {
        val amount = amountPattern.find(text)?.groupValues?.get(1)?.let {
            // Example: 1.234,56 becomes 1234.56, then 123456 cents; longValueExact throws on
            // overflow, which yields null.
            runCatching { decimal(it).movePointRight(2).longValueExact() }.getOrNull()
        }
        val dueDate = datePattern.find(text)?.groupValues?.get(1)?.let(::parseDate)
        val period = periodPattern.findAll(text)
            .mapNotNull { match ->
                val start = parseDate(match.groupValues[1])
                val end = parseDate(match.groupValues[2])
                // A range whose end comes before its start is dropped.
                if (start != null && end != null && start <= end) start to end else null
            }
            // Two distinct candidates cannot be represented by this model, so refuse to guess.
            .distinct()
            .take(2)
            .toList()
            .singleOrNull()
        val consumptionMatch = consumptionPattern.find(text)
        // Thousands dots are removed, so 1.250,5 reads as 1250.5.
        val consumption = consumptionMatch?.groupValues?.get(1)?.let { runCatching { decimal(it).toDouble() }.getOrNull() }
            ?.takeIf { it.isFinite() }
        val unit = consumptionMatch?.groupValues?.get(2)?.lowercase(Locale.ROOT)
        // The consumption unit decides the type first; keyword searches over the whole text run
        // only when no unit matched.
        val type = when (unit) {
            "kwh" -> UtilityType.LUCE
            "smc" -> UtilityType.GAS
            "m3", "m³" -> UtilityType.ACQUA
            else -> when {
                Regex("""(?i)\benergia elettrica\b""").containsMatchIn(text) -> UtilityType.LUCE
                Regex("""(?i)\bgas naturale\b""").containsMatchIn(text) -> UtilityType.GAS
                Regex("""(?i)\bservizio idrico\b""").containsMatchIn(text) -> UtilityType.ACQUA
                Regex("""(?i)\bTARI\b""").containsMatchIn(text) -> UtilityType.RIFIUTI_TARI
                else -> null
            }
        }
        val provider = providerPattern.find(text)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
        // HIGH needs amount, due date and type together; any one of amount, due date or period
        // gives MEDIUM.
        val confidence = when {
            amount != null && dueDate != null && type != null -> Confidence.HIGH
            amount != null || dueDate != null || period != null -> Confidence.MEDIUM
            else -> Confidence.LOW
        }
        return ParsedBillDraft(amount, dueDate, type, consumption, provider, confidence, period?.first, period?.second)
    }

    /**
     * Dots and dashes become slashes, so one formatter reads 5.3.2024, 5-3-2024 and 05/03/2024.
     */
    private fun parseDate(value: String): LocalDate? = runCatching {
        LocalDate.parse(value.replace('.', '/').replace('-', '/'), italianDate)
    }.getOrNull()

    /**
     * Every dot is taken as a thousands separator and the comma as the decimal point.
     */
    private fun decimal(value: String): BigDecimal = BigDecimal(value.replace(".", "").replace(',', '.'))
}
