/*
 * Reads a bill file with on-device OCR and merges the detected values into the bill editor's
 * Compose state holders. Each editable field is passed in as a MutableState, so writes here update
 * the form directly. Afterwards ocrMessage holds a review prompt, a nothing-recognized notice or a
 * failure notice, and reading is switched off.
 */
package com.example.belladex.ui.screens.bills

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.UtilityType
import com.example.belladex.service.ocr.LocalBillOcr
import com.example.belladex.ui.components.centsInput

import java.time.LocalDate
import java.util.concurrent.CancellationException

private suspend fun readBillOcr(
    context: Context,
    file: Uri,
    provider: MutableState<String>,
    amount: MutableState<String>,
    bill: BillEntity,
    due: MutableState<LocalDate>,
    type: MutableState<UtilityType>,
    consumption: MutableState<String>,
    start: MutableState<LocalDate?>,
    end: MutableState<LocalDate?>,
    ocrMessage: MutableState<String?>,
    reading: MutableState<Boolean>,
) {
    try {
        val draft = LocalBillOcr(context.applicationContext).read(file)
        // Recognized values only fill fields the user has not filled or changed yet.
        draft.detectedProvider?.let { if (provider.value.isBlank()) provider.value = it }
        draft.detectedAmountCents?.let { if (amount.value.isBlank()) amount.value = it.centsInput() }
        // Due date and utility type always hold a value, so they count as untouched only on a new
        // bill (id 0) whose value still equals the entity's original.
        draft.detectedDueDate?.let { if (bill.id == 0L && due.value == bill.dueDate) due.value = it }
        draft.detectedUtilityType?.let { if (bill.id == 0L && type.value == bill.utilityType) type.value = it }
        // The number is shown with a comma as decimal separator, so 12.5 becomes "12,5".
        draft.detectedConsumption?.let { if (consumption.value.isBlank()) consumption.value = it.toString().replace('.', ',') }
        val periodStart = draft.detectedPeriodStart
        val periodEnd = draft.detectedPeriodEnd
        // The period is applied only as a pair, and only if each end is empty or already equals
        // the detected date.
        if (periodStart != null && periodEnd != null && (start.value == null || start.value == periodStart) && (end.value == null || end.value == periodEnd)) {
            start.value = periodStart
            end.value = periodEnd
        }
        val found = listOf(draft.detectedProvider, draft.detectedAmountCents, draft.detectedDueDate, draft.detectedUtilityType, draft.detectedConsumption, periodStart).any { it != null }
        ocrMessage.value = if (found) "Controlla i dati proposti prima di salvare." else "Nessun dato riconosciuto. Puoi compilare la bolletta a mano."
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of reporting a failed read.
        throw e
    } catch (e: Exception) {
        ocrMessage.value = "Lettura non riuscita. Puoi compilare la bolletta a mano."
    } finally {
        reading.value = false
    }
}
