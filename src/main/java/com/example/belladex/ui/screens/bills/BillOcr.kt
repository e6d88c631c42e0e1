package com.example.belladex.ui.screens.bills

import android.content.Context
import android.net.Uri
import com.example.belladex.domain.parser.ParsedBillDraft
import com.example.belladex.service.ocr.LocalBillOcr
import kotlinx.coroutines.CancellationException

/** What reading a bill gave the editor: a draft to merge, or a message to show. */
sealed interface BillOcrResult {
    data class Success(val draft: ParsedBillDraft) : BillOcrResult
    data class Error(val message: String) : BillOcrResult
}

/** The editor's door to LocalBillOcr: a failure becomes an Error, cancellation still cancels. */
object BillOcrEngine {
    suspend fun analyze(context: Context, uri: Uri): BillOcrResult = try {
        BillOcrResult.Success(LocalBillOcr(context.applicationContext).read(uri))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        BillOcrResult.Error("Lettura non riuscita. Puoi compilare la bolletta a mano.")
    }
}
