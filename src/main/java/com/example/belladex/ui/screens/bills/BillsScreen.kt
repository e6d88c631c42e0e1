/*
 * Shows the list of utility bills for the visible properties, filtered by a search box, and opens
 * dialogs to add, edit, scan or delete bills. BillsScreen keeps three pieces of local state: the
 * bill being edited, whether the editor should open the camera, and the bill waiting for delete
 * confirmation. Each is set from the list or the header and shown as a dialog after the list when
 * non-null. BillEditor copies a bill into editable text and date fields, optionally fills them
 * from a scanned attachment through BillOcrEngine, and hands a rebuilt BillEntity back to
 * CasaViewModel.saveBill.
 */
package com.example.belladex.ui.screens.bills

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.PropertyEntity
import com.example.belladex.data.local.entity.UtilityType
import com.example.belladex.ui.CasaUiState
import com.example.belladex.ui.CasaViewModel
import com.example.belladex.ui.components.DateField
import com.example.belladex.ui.components.DeleteConfirmation
import com.example.belladex.ui.components.Editor
import com.example.belladex.ui.components.Choice
import com.example.belladex.ui.components.AttachmentField
import com.example.belladex.ui.components.EmptyState
import com.example.belladex.ui.components.PageHeader
import com.example.belladex.ui.components.SwipeToDeleteItem
import com.example.belladex.ui.components.centsInput
import com.example.belladex.ui.components.dateLabel
import com.example.belladex.ui.components.label
import com.example.belladex.ui.components.money
import com.example.belladex.ui.components.parseCents
import com.example.belladex.ui.components.trimDecimal
import com.example.belladex.ui.components.unit
import com.example.belladex.ui.components.utilityIcon
import com.example.belladex.ui.navigation.Page
import java.time.LocalDate
import kotlinx.coroutines.launch

@Composable
fun BillsScreen(
    state: CasaUiState,
    model: CasaViewModel,
    captureShortcut: Boolean?,
    onShortcutHandled: () -> Unit,
) {
    // A non-null value opens BillEditor on that bill; setting it back to null closes the dialog.
    val editor = remember { mutableStateOf<BillEntity?>(null) }
    // Tells the editor's AttachmentField to open the camera at once; only the header camera button
    // or the capture shortcut set it to true.
    val openCamera = remember { mutableStateOf(false) }
    // A non-null value shows the delete confirmation for that bill, whether it came from a swipe
    // or the delete icon.
    val deleting = remember { mutableStateOf<BillEntity?>(null) }
    // Only the search text uses rememberSaveable, so it survives configuration changes while an
    // open dialog does not.
    var query by rememberSaveable { mutableStateOf("") }
    // A blank query becomes "", and every string contains "", so an empty search keeps all visible
    // bills.
    val normalizedQuery = query.trim()
    // Maps property id to name, for the search filter and for the property line on each card.
    val propertyNames = state.properties.associate { it.id to it.name }
    // A bill matches when any of provider, utility label, notes or property name contains the
    // query, ignoring case; for example "enel" matches a provider named "ENEL Energia".
    val bills = state.visibleBills.filter { bill ->
        listOf(
            bill.providerName,
            bill.utilityType.label(),
            bill.notes.orEmpty(),
            propertyNames[bill.propertyId].orEmpty(),
        ).any { it.contains(normalizedQuery, ignoreCase = true) }
    }
    // Falls back to the first property when none is selected; with no properties it is null, which
    // disables both add buttons and makes newBill do nothing.
    val propertyId = state.propertyId ?: state.properties.firstOrNull()?.id

    // Opens the editor on a blank bill for the selected property, if any.
    fun newBill(fromCamera: Boolean) {
        // The blank bill has no id argument, and BillEditor treats an id of 0L as a new bill when
        // choosing its title.
        if (propertyId != null) {
            openCamera.value = fromCamera
            editor.value = BillEntity(
                propertyId = propertyId,
                utilityType = UtilityType.LUCE,
                providerName = "",
                amountCents = null,
                dueDate = LocalDate.now(),
            )
        }
    }

    // The effect is keyed on propertyId as well, so a shortcut that arrives before the properties
    // load waits until a property id exists. True opens the editor with the camera and false opens
    // it without. onShortcutHandled lets the caller clear the request so that it does not run
    // again.
    LaunchedEffect(captureShortcut, propertyId) {
        if (captureShortcut != null && propertyId != null) {
            newBill(captureShortcut)
            onShortcutHandled()
        }
    }

    Page {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PageHeader(
                    title = "Bollette",
                    actions = {
                        OutlinedButton(
                            onClick = { newBill(fromCamera = true) },
                            enabled = propertyId != null,
                        ) {
                            Icon(Icons.Default.CameraAlt, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text("Scatta bolletta")
                        }
                        Button(
                            onClick = { newBill(fromCamera = false) },
                            enabled = propertyId != null,
                        ) {
                            Icon(Icons.Default.Add, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text("Nuova")
                        }
                    },
                )
                OutlinedTextField(
                    query,
                    { query = it },
                    label = { Text("Cerca") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // The empty message tells apart "no bills at all" from "the search matched nothing".
        if (bills.isEmpty()) item { EmptyState(if (normalizedQuery.isBlank()) "Nessuna bolletta" else "Nessun risultato") }

        // Keying items by bill id keeps each row's swipe state attached to the same bill when
        // filtering changes the list.
        items(bills, key = { it.id }) { entity ->
            SwipeToDeleteItem(onDelete = { deleting.value = entity }) {
                // Overdue means unpaid and due strictly before today; a bill due today, or one
                // with no due date, is not overdue.
                val overdue = !entity.isPaid &&
                    entity.dueDate?.isBefore(LocalDate.now()) == true

                Card {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                utilityIcon(entity.utilityType),
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                entity.providerName,
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.weight(1f),
                            )
                            // A bill without an amount shows an empty amount instead of a zero.
                            Text(entity.amountCents?.let(::money).orEmpty(), fontWeight = FontWeight.Bold)
                        }
                        Text(propertyNames[entity.propertyId].orEmpty(), maxLines = 1)
                        // Direct debit takes precedence over any reminder, and day-based reminders
                        // take precedence over a reminder date. For example, a due date plus 3
                        // reminder days gives "scadenza <date> · promemoria 3 gg prima". If there
                        // is no due date and no reminder, the parts list is empty and "senza
                        // scadenza" is shown.
                        Text(
                            listOfNotNull(
                                entity.dueDate?.let { "scadenza ${dateLabel(it)}" },
                                when {
                                    entity.directDebit -> "domiciliato"
                                    entity.reminderDaysBefore > 0 -> "promemoria ${entity.reminderDaysBefore} gg prima"
                                    else -> entity.reminderDate?.let { "promemoria ${dateLabel(it)}" }
                                },
                            ).joinToString(" · ").ifBlank { "senza scadenza" },
                        )
                        if (entity.consumptionValue != null) {
                            Text(
                                "consumo ${entity.consumptionValue.trimDecimal()} ${entity.consumptionUnit?.label().orEmpty()}",
                            )
                        }
                        Text(if (entity.isPaid) "Pagata" else "Da pagare")
                        if (overdue) {
                            Text("scaduta", color = MaterialTheme.colorScheme.error)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Pagata")
                            // The checkbox's new value is ignored; a ToggleBillPaidAction is built
                            // for this bill and invoked immediately, and it decides the new paid
                            // state.
                            Checkbox(entity.isPaid, { ToggleBillPaidAction(model, entity)() })
                            Spacer(Modifier.weight(1f))
                            IconButton({
                                // Editing an existing bill never opens the camera, even if the
                                // previous editor session did.
                                openCamera.value = false
                                editor.value = entity
                            }) {
                                Icon(Icons.Default.Edit, contentDescription = "Modifica")
                            }
                            IconButton({ deleting.value = entity }) {
                                Icon(Icons.Default.Delete, contentDescription = "Elimina")
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog passes state.saving through, and onConfirm clears deleting before calling
    // deleteBill, so the dialog closes without waiting for the deletion.
    deleting.value?.let { bill ->
        DeleteConfirmation(
            title = "Eliminare la bolletta?",
            message = "«${bill.providerName}» verrà rimossa dall’archivio. L’operazione è definitiva.",
            saving = state.saving,
            onDismiss = { deleting.value = null },
            onConfirm = {
                deleting.value = null
                model.deleteBill(bill.id)
            },
        )
    }

    // The closing lambda is passed to saveBill instead of being run here, so the editor stays open
    // until the model invokes it.
    editor.value?.let { entry ->
        BillEditor(
            entry,
            state.properties,
            state.saving,
            openCamera.value,
            { editor.value = null },
        ) { value, attachment ->
            model.saveBill(value, attachment) { editor.value = null }
        }
    }
}

/**
 * Edits one bill in a dialog. It keeps every field as local state seeded once from initial, parses
 * the text fields on each recomposition, and enables saving only when every parsed value is
 * acceptable. onSave receives a copy of initial with the edited fields, plus the newly picked
 * attachment Uri or null. Fields the scanner detects overwrite the local state, and the user can
 * still change them before saving.
 */
@Composable
private fun BillEditor(
    initial: BillEntity,
    properties: List<PropertyEntity>,
    saving: Boolean,
    openCamera: Boolean,
    onDismiss: () -> Unit,
    onSave: (BillEntity, Uri?) -> Unit,
) {
    var propertyId by remember { mutableLongStateOf(initial.propertyId) }
    var provider by remember { mutableStateOf(initial.providerName) }
    var utility by remember { mutableStateOf(initial.utilityType) }
    var amount by remember { mutableStateOf(initial.amountCents.centsInput()) }
    var due by remember { mutableStateOf(initial.dueDate) }
    var start by remember { mutableStateOf(initial.periodStart) }
    var end by remember { mutableStateOf(initial.periodEnd) }
    // Consumption is shown with a decimal comma, so a stored 12.5 becomes "12,5"; the parser below
    // turns the comma back into a dot.
    var consumption by remember { mutableStateOf(initial.consumptionValue?.toString()?.replace('.', ',').orEmpty()) }
    var notes by remember { mutableStateOf(initial.notes.orEmpty()) }
    var directDebit by remember { mutableStateOf(initial.directDebit) }
    var reminderDays by remember { mutableStateOf(initial.reminderDaysBefore.toString()) }
    // Starts as null on every open; an already stored file is passed separately to AttachmentField
    // as initial.attachmentPath.
    var attachment by remember { mutableStateOf<Uri?>(null) }
    var reading by remember { mutableStateOf(false) }
    var readMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val parsedAmount = amount.parseCents()
    // Reminder days must be a whole number from 0 to 365; "400" or "abc" parse to null.
    val parsedReminderDays = reminderDays.toIntOrNull()?.takeIf { it in 0..365 }
    // For example "1,5" parses to 1.5, while "-2", "NaN" or "Infinity" become null and block
    // saving.
    val parsedConsumption = consumption.replace(',', '.').toDoubleOrNull()?.takeIf {
        it.isFinite() && it >= 0.0
    }
    // The period is either fully empty or complete with start not after end; equal start and end
    // dates are accepted.
    val periodValid = (start == null && end == null) ||
        (start != null && end != null && !start!!.isAfter(end!!))

    Editor(
        title = if (initial.id == 0L) "Nuova bolletta" else "Modifica bolletta",
        saving = saving || reading,
        onDismiss = onDismiss,
        canSave = provider.isNotBlank() &&
            (amount.isBlank() || parsedAmount != null) &&
            (consumption.isBlank() || utility.unit() == null || parsedConsumption != null) &&
            periodValid &&
            (directDebit || parsedReminderDays != null),
        onSave = {
            onSave(
                initial.copy(
                    propertyId = propertyId,
                    utilityType = utility,
                    providerName = provider.trim(),
                    amountCents = parsedAmount,
                    consumptionValue = parsedConsumption.takeIf { utility.unit() != null },
                    consumptionUnit = if (parsedConsumption != null) utility.unit() else null,
                    periodStart = start,
                    periodEnd = end,
                    dueDate = due,
                    notes = notes.trim().ifEmpty { null },
                    directDebit = directDebit,
                    reminderDaysBefore = parsedReminderDays ?: initial.reminderDaysBefore,
                ),
                attachment,
            )
        },
    ) {
        Choice(
            label = "Immobile",
            value = propertyId,
            options = properties.map { it.id },
            text = { id -> properties.firstOrNull { it.id == id }?.name.orEmpty() },
            onSelect = { propertyId = it },
        )
        Choice(
            label = "Utenza",
            value = utility,
            options = UtilityType.entries,
            text = { it.label() },
            onSelect = { utility = it },
        )
        // Picking a new file clears the previous scan message, because that message described
        // another file.
        AttachmentField(
            uri = attachment,
            existingPath = initial.attachmentPath,
            canPick = !saving && !reading,
            openCameraImmediately = openCamera,
            onAttached = {
                attachment = it
                readMessage = null
            },
        )
        // The scan button appears only for a file picked in this session, not for an already
        // stored attachment.
        attachment?.let { uri ->
            OutlinedButton(
                onClick = {
                    reading = true
                    scope.launch {
                        // Each detected field replaces the current value only when non-null, so a
                        // partial scan keeps whatever the user already entered.
                        when (val result = BillOcrEngine.analyze(context, uri)) {
                            is BillOcrResult.Error -> readMessage = result.message
                            is BillOcrResult.Success -> {
                                val draft = result.draft
                                // When the scan names no utility, the selected type is kept.
                                val matchingUtility = draft.detectedUtilityType ?: utility
                                provider = draft.detectedProvider ?: provider
                                utility = matchingUtility
                                // A detected amount whose input text is "0,00" is treated as not
                                // found, and the current amount is kept.
                                amount = draft.detectedAmountCents?.centsInput()?.takeUnless { it == "0,00" }
                                    ?: amount
                                due = draft.detectedDueDate ?: due
                                // Detected consumption is written with a decimal comma to match
                                // how the field is parsed.
                                draft.detectedConsumption?.let {
                                    consumption = it.toString().replace('.', ',')
                                }
                                start = draft.detectedPeriodStart ?: start
                                end = draft.detectedPeriodEnd ?: end
                                readMessage = "Dati letti. Controlla i campi prima del salvataggio."
                            }
                        }
                        // Runs after both result branches, re-enabling the button and saving.
                        reading = false
                    }
                },
                enabled = !reading,
            ) {
                if (reading) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.AutoAwesome, null)
                }
                Spacer(Modifier.width(6.dp))
                Text(
                    if (reading) "Lettura..." else "Leggi bolletta",
                )
            }
        }
        readMessage?.let { Text(it) }
        OutlinedTextField(provider, { provider = it }, label = { Text("Fornitore") }, singleLine = true)
        OutlinedTextField(
            amount,
            { amount = it },
            label = { Text("Importo") },
            singleLine = true,
        )
        // The due date cannot be cleared here, because null from the picker is ignored; the period
        // dates accept null so both can be emptied.
        DateField("Scadenza", due, { if (it != null) due = it })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(directDebit, { directDebit = it })
            Text("Pagamento domiciliato")
        }
        // Turning on direct debit hides the reminder field but keeps its text; canSave then
        // ignores whether that text is valid.
        if (!directDebit) {
            OutlinedTextField(
                reminderDays,
                { reminderDays = it },
                label = { Text("Giorni di preavviso") },
                singleLine = true,
            )
        }
        DateField("Inizio periodo", start, { start = it }, true)
        DateField("Fine periodo", end, { end = it }, true)
        // Explains why saving stays disabled when periodValid is false.
        if (!periodValid) Text("Inserisci entrambe le date in ordine cronologico.")
        // Hidden for utilities without a unit; the typed text stays in state but is not saved for
        // such utilities.
        if (utility.unit() != null) {
            OutlinedTextField(consumption, { consumption = it }, label = { Text("Consumo") }, singleLine = true)
        }
        OutlinedTextField(notes, { notes = it }, label = { Text("Note") })
    }
}
