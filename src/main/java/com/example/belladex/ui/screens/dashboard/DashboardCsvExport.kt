/*
 * Writes report rows as UTF-8 CSV to a caller-supplied URI on the IO dispatcher, then shows a
 * short toast saying whether the export succeeded.
 */
package com.example.belladex.ui.screens.dashboard

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.example.belladex.data.storage.writeCsv
import com.example.belladex.domain.model.ReportRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportDashboardCsv(
    context: Context,
    uri: Uri,
    rows: List<ReportRow>
) {
    val saved = withContext(Dispatchers.IO) {
        // Any thrown error, including a null stream rejected by requireNotNull, becomes false
        // rather than propagating.
        runCatching {
            val stream = requireNotNull(context.contentResolver.openOutputStream(uri))
            stream.bufferedWriter(Charsets.UTF_8).use { it.writeCsv(rows) }
        }.isSuccess
    }

    Toast.makeText(context, if (saved) "CSV esportato." else "Esportazione CSV non riuscita.", Toast.LENGTH_SHORT).show()
}
