/*
 * Renders the body of one bill card: a header with the utility type and property name, then
 * provider, amount, period, and payment status or due date. If `compareBills` finds a matching
 * earlier bill in `state.bills`, it adds a same-period comparison. The card ends with the
 * attachment and buttons for edit, delete and paid status. The buttons never act on the bill
 * directly; they write it into state holders owned by the caller or hand it to
 * `ToggleBillPaidAction`. Delete and the paid toggle are disabled while `state.saving` is true.
 */
package com.example.belladex.ui.screens.bills

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.ConsumptionUnit
import com.example.belladex.domain.analytics.compareBills
import com.example.belladex.ui.CasaUiState
import com.example.belladex.ui.CasaViewModel
import com.example.belladex.ui.components.dateLabel
import com.example.belladex.ui.components.label
import com.example.belladex.ui.components.money
import com.example.belladex.ui.components.OpenAttachment
import java.util.Locale

@Composable
private fun BillCardContent(
    bill: BillEntity,
    properties: Map<Long, String>,
    state: CasaUiState,
    model: CasaViewModel,
    openCamera: MutableState<Boolean>,
    editor: MutableState<BillEntity?>,
    deleteTarget: MutableState<BillEntity?>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // If `propertyId` has no entry in `properties`, the header falls back to the generic
        // "Immobile".
        Text("${bill.utilityType.label()} · ${properties[bill.propertyId] ?: "Immobile"}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        Text(bill.providerName, style = MaterialTheme.typography.titleLarge)
        bill.amountCents?.let { Text(money(it)) }
        // The period line appears only when both ends are set; a bill with just one date shows no
        // period.
        if (bill.periodStart != null && bill.periodEnd != null) Text("Periodo · ${dateLabel(bill.periodStart)} – ${dateLabel(bill.periodEnd)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // A paid bill shows `paidDate`, or `dueDate` if `paidDate` is null, so a paid bill with no
        // recorded payment date still shows "Pagata ·" with its due date.
        Text((if (bill.isPaid) "Pagata · " else "Scadenza · ") + dateLabel(bill.paidDate ?: bill.dueDate))
        if (bill.directDebit) Text("Domiciliata", color = MaterialTheme.colorScheme.onSurfaceVariant)
        compareBills(bill, state.bills)?.let { comparison ->
            // Both bars are scaled against the larger of the two consumptions
            val max = maxOf(comparison.currentConsumption, comparison.previousConsumption)
            // `m3` is shown as "m³", any other unit by its enum name, and a null unit as no label.
            val unitLabel = if (bill.consumptionUnit == ConsumptionUnit.m3) "m³" else bill.consumptionUnit?.name ?: ""
            Text("Consumi nello stesso periodo")
            Text("Anno precedente · ${comparison.previousConsumption} $unitLabel")
            // The `max > 0` check avoids dividing by zero when both consumptions are zero; both
            // bars then stay empty.
            LinearProgressIndicator(progress = { if (max > 0) (comparison.previousConsumption / max).toFloat() else 0f })
            Text("Anno corrente · ${comparison.currentConsumption} $unitLabel")
            LinearProgressIndicator(progress = { if (max > 0) (comparison.currentConsumption / max).toFloat() else 0f })
            // `%+.0f` rounds to a whole number and always prints a sign, so 12.4 becomes "+12%"
            // and -3.6 becomes "-4%".
            comparison.spendingChangePercent?.let { Text(String.format(Locale.ITALY, "Variazione della spesa %+.0f%%", it)) }
            comparison.consumptionChangePercent?.let { Text(String.format(Locale.ITALY, "Variazione dei consumi %+.0f%%", it)) }
            // The two warnings are checked separately, so both can appear on the same card.
            if (comparison.anomaly) Text("Spesa insolitamente alta con consumi simili.", color = MaterialTheme.colorScheme.error)
            if (comparison.consumptionAlert) Text("Consumi insolitamente alti per questo periodo.", color = MaterialTheme.colorScheme.error)
        }
        OpenAttachment(bill.attachmentPath)
        // Edit clears `openCamera` before it puts the bill into `editor`; delete only sets
        // `deleteTarget`.
        Row { TextButton({ openCamera.value = false; editor.value = bill }) { Text("Modifica") }; TextButton({ deleteTarget.value = bill }, enabled = !state.saving) { Text("Elimina") } }
        TextButton(ToggleBillPaidAction(model, bill), enabled = !state.saving) { Text(if (bill.isPaid) "Segna da pagare" else "Segna pagata") }
    }
}
