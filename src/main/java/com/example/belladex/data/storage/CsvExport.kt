/*
 * Writes report rows as CSV with a fixed Italian header and CRLF line endings, one line per row.
 * Text fields are quoted through cell. Null optional values become empty fields, and the completed
 * flag becomes "Sì" or "No".
 */
package com.example.belladex.data.storage

import com.example.belladex.domain.model.ReportRow
import java.io.Writer
import java.math.BigDecimal

fun Writer.writeCsv(rows: List<ReportRow>) {
    write("Immobile,Categoria,Titolo,Importo EUR,Dal,Al,Consumo,Unità,Scadenza,Completata\r\n")
    rows.forEach { row ->
        write(listOf(
            row.property.cell(), row.category.cell(), row.title.cell(),
            row.amountCents?.let { BigDecimal.valueOf(it, 2).toPlainString() }.orEmpty(),
            row.periodStart?.toString().orEmpty(), row.periodEnd?.toString().orEmpty(),
            row.consumption?.let { BigDecimal.valueOf(it).stripTrailingZeros().toPlainString() }.orEmpty(),
            row.consumptionUnit?.cell().orEmpty(), row.dueDate.toString(),
            if (row.completed) "Sì" else "No"
        ).joinToString(","))
        write("\r\n")
    }
}

// Quotes the value and prefixes formula-like content with ' to avoid spreadsheet injection
private fun String.cell() = "\"${replace("\"", "\"\"").let { if (trimStart().firstOrNull() in listOf('=', '+', '-', '@')) "'$it" else it }}\""
