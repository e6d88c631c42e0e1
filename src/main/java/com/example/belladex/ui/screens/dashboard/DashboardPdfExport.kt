/*
 * Exports report rows as a PDF. Off the main thread it sums the rows per category into an
 * in-memory cursor and passes it to RiepilogoPdf.scrivi with an Italian currency format. The
 * result is then shown as a toast.
 */
package com.example.belladex.ui.screens.dashboard

import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.widget.Toast
import com.example.belladex.domain.model.ReportRow
import com.example.belladex.ui.CasaUiState
import it.belladex.RiepilogoPdf
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportPdf(
    context: Context,
    propertyNames: Map<Long, String>,
    state: CasaUiState,
    rows: List<ReportRow>,
    uri: Uri,
    year: Int,
) {
    // Any exception, including the one from requireNotNull on a null output stream, is caught by
    // runCatching and becomes ok = false.
    val ok = withContext(Dispatchers.IO) {
        runCatching {
            // An id missing from the map falls back to the all-properties label.
            val propertyName = propertyNames[state.propertyId] ?: "Tutti gli immobili"
            MatrixCursor(arrayOf("immobile", "categoria", "documenti", "centesimi")).use { cursor ->
                if (rows.isEmpty()) {
                    // With no rows, one row with a null category and zero count and total keeps
                    // the cursor non-empty.
                    cursor.addRow(arrayOf<Any?>(propertyName, null, 0, 0))
                } else {
                    // Rows are grouped and sorted by category. For example, amounts of 1000 and
                    // null cents give count 2 and total 1000.
                    rows.groupBy { it.category }
                        .toSortedMap()
                        .forEach { (category, categoryRows) ->
                            cursor.addRow(
                                arrayOf(
                                    propertyName,
                                    category,
                                    categoryRows.size,
                                    categoryRows.fold(0L) { total, row -> total + (row.amountCents ?: 0L) },
                                ),
                            )
                        }
                }
                // The cursor is placed on its first row before it is handed on.
                cursor.moveToFirst()
                val output = requireNotNull(context.contentResolver.openOutputStream(uri))
                output.use { stream ->
                    RiepilogoPdf.scrivi(
                        stream,
                        year,
                        cursor,
                        NumberFormat.getCurrencyInstance(Locale.ITALY),
                    )
                }
            }
        }.isSuccess
    }
    // The toast is shown on the caller's context after the IO block returns.
    Toast.makeText(
        context,
        if (ok) "PDF esportato." else "Esportazione PDF non riuscita.",
        Toast.LENGTH_SHORT,
    ).show()
}
