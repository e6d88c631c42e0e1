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

/**
 * Merges on-device OCR results into the editor without overwriting user input. The reading flag is
 * always cleared at the end, whatever the outcome.
 */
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
        draft.detectedProvider?.let { if (provider.readProvider().isBlank()) provider.writeProvider(it) }
        draft.detectedAmountCents?.let { if (amount.readAmount().isBlank()) amount.writeAmount(centsInput(it)) }
        // Due date and type are never blank, so "untouched" means a new bill (id 0) still showing
        // its initial value.
        draft.detectedDueDate?.let { if (bill.id == 0L && due.readDue() == bill.dueDate) due.writeDue(it) }
        draft.detectedUtilityType?.let { if (bill.id == 0L && type.readType() == bill.utilityType) type.writeType(it) }
        // Uses a comma as the decimal separator, e.g. 12.5 becomes "12,5".
        draft.detectedConsumption?.let { if (consumption.readConsumption().isBlank()) consumption.writeConsumption(it.toString().replace('.', ',')) }
        val periodStart = draft.detectedPeriodStart
        val periodEnd = draft.detectedPeriodEnd
        // The period is applied only as a pair, and only when each side is empty or already equals
        // the detected value.
        if (periodStart != null && periodEnd != null && (start.readStart() == null || start.readStart() == periodStart) && (end.readEnd() == null || end.readEnd() == periodEnd)) {
            start.writeStart(periodStart)
            end.writeEnd(periodEnd)
        }
        // A detected period end alone does not count as recognized data.
        val found = listOf(draft.detectedProvider, draft.detectedAmountCents, draft.detectedDueDate, draft.detectedUtilityType, draft.detectedConsumption, periodStart).any { it != null }
        ocrMessage.writeOcrMessage(if (found) "Controlla i dati proposti prima di salvare." else "Nessun dato riconosciuto. Puoi compilare la bolletta a mano.")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ocrMessage.writeOcrMessage("Lettura non riuscita. Puoi compilare la bolletta a mano.")
    } finally {
        reading.writeReading(false)
    }
}
