/*
 * Renders the body of one agenda card from a bill or a deadline, taking each field from the bill
 * when one is given and from the deadline otherwise. It shows a category and property header, the
 * name, a dated status, and optional amount, recurrence and attachment lines, then action buttons.
 * Edit and delete go back to the caller, while completion and paid toggles go to the view model;
 * state.saving disables every button except edit.
 */
package com.example.belladex.ui.screens.deadlines

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.DeadlineEntity
import com.example.belladex.ui.CasaUiState
import com.example.belladex.ui.CasaViewModel
import com.example.belladex.ui.components.OpenAttachment
import com.example.belladex.ui.components.dateLabel
import com.example.belladex.ui.components.label
import com.example.belladex.ui.components.money
import com.example.belladex.ui.screens.bills.ToggleBillPaidAction

import java.time.LocalDate

/** Content of an agenda card: either a bill or a deadline must be present. */
@Composable
internal fun ColumnScope.DeadlineCardContent(
    bill: BillEntity?,
    deadline: DeadlineEntity?,
    property: String,
    entry: AgendaEntry,
    model: CasaViewModel,
    state: CasaUiState,
    onEdit: (DeadlineEntity) -> Unit,
    onDelete: (DeadlineEntity) -> Unit
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // With a null bill, requireNotNull throws IllegalArgumentException if the deadline is also
        // null, so the card needs at least one of them.
        val category = bill?.utilityType?.label() ?: requireNotNull(deadline).category.label()

        val title = "$category · $property"

        Text(
            text = title,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge
        )

        val name = bill?.providerName ?: requireNotNull(deadline).title

        Text(
            text = name,
            style = MaterialTheme.typography.titleLarge
        )

        // Branch order matters: a paid bill reads "Pagata" even when its date has passed, and a
        // completed entry never shows as overdue, so only open entries dated before today get
        // "Scaduta".
        val statusLabel: String = when {
            bill?.isPaid == true -> "Pagata"
            entry.completed -> "Completata"
            entry.date < LocalDate.now() -> "Scaduta"
            else -> "Scadenza"
        }
        val status = "$statusLabel · ${dateLabel(entry.date)}"
        // The colour depends on the label text, so any change to "Scaduta" above must be made here
        // too.
        val statusColor = if (statusLabel == "Scaduta") {
            MaterialTheme.colorScheme.error
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }

        Text(
            text = status,
            color = statusColor
        )

        // A bill's amount takes priority, and the deadline's estimate is used only when the bill
        // is null or has no amount; no amount line appears when both are null.
        val amountCents = bill?.amountCents ?: deadline?.estimatedAmountCents
        if (amountCents != null) {
            Text(text = money(amountCents))
        }

        val recurrenceMonths = deadline?.recurrenceMonths
        if (recurrenceMonths != null) {
            // For example, 1 gives "Ogni mese" and 3 gives "Ogni 3 mesi".
            Text(text = if (recurrenceMonths == 1) "Ogni mese" else "Ogni $recurrenceMonths mesi")
        }

        OpenAttachment(bill?.attachmentPath ?: deadline?.attachmentPath)

        // When both are given, the deadline buttons are shown and the bill toggle is hidden, even
        // though the header came from the bill.
        if (deadline != null) {
            Row {
                TextButton(onClick = { onEdit(deadline) }) {
                    Text("Modifica")
                }
                TextButton(
                    onClick = { onDelete(deadline) },
                    enabled = !state.saving
                ) {
                    Text("Elimina")
                }
            }
            TextButton(
                onClick = { model.setDeadlineCompleted(deadline.id, !deadline.isCompleted) },
                enabled = !state.saving
            ) {
                Text(if (deadline.isCompleted) "Riapri" else "Segna come completata")
            }
        } else if (bill != null) {
            TextButton(
                onClick = ToggleBillPaidAction(model, bill),
                enabled = !state.saving
            ) {
                Text(if (bill.isPaid) "Segna da pagare" else "Segna come pagata")
            }
        }
    }
}
