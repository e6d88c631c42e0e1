/*
 * Builds the agenda screen: bills and deadlines from the UI state are merged into one date-sorted
 * list, then narrowed by the chosen view (calendar month or day, all, warranties) and by the
 * completed toggle before being shown in a lazy Page. Two nullable local states drive the dialogs:
 * a non-null `editing` opens DeadlineEditor for a new draft or an existing deadline, and a
 * non-null `deleting` opens the delete confirmation. The editor keeps every field as text,
 * revalidates on each recomposition, and hands a copied entity plus an optional attachment to the
 * screen, which saves it through the view model. AgendaItem wraps each entry in a card.
 */
package com.example.belladex.ui.screens.deadlines

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.belladex.data.local.entity.DeadlineCategory
import com.example.belladex.data.local.entity.DeadlineEntity
import com.example.belladex.data.local.entity.PropertyEntity
import com.example.belladex.ui.CasaUiState
import com.example.belladex.ui.CasaViewModel
import com.example.belladex.ui.components.AttachmentField
import com.example.belladex.ui.components.Choice
import com.example.belladex.ui.components.DateField
import com.example.belladex.ui.components.DeleteConfirmation
import com.example.belladex.ui.components.Editor
import com.example.belladex.ui.components.MessagePanel
import com.example.belladex.ui.components.SectionTitle
import com.example.belladex.ui.components.centsInput
import com.example.belladex.ui.components.label
import com.example.belladex.ui.components.parseCents
import com.example.belladex.ui.navigation.Page
import com.example.belladex.ui.theme.RiverSecondary
import java.time.LocalDate
import java.time.YearMonth

@Composable
fun DeadlinesScreen(
    state: CasaUiState,
    model: CasaViewModel
) {
    // Dialog targets use plain remember, so an open editor or confirmation does not survive a
    // configuration change; null means closed.
    var editing by remember { mutableStateOf<DeadlineEntity?>(null) }
    var deleting by remember { mutableStateOf<DeadlineEntity?>(null) }
    var selectedView by rememberSaveable { mutableStateOf(AgendaView.CALENDAR) }
    // The month is kept as its ISO text (for example "2024-05") so rememberSaveable can store it;
    // it is parsed back into a YearMonth on every recomposition.
    var selectedMonth by rememberSaveable { mutableStateOf(YearMonth.now().toString()) }
    // An ISO day string, or null when the whole month is shown rather than one day.
    var selectedDate by rememberSaveable { mutableStateOf<String?>(null) }
    var showCompleted by rememberSaveable { mutableStateOf(true) }

    val month = YearMonth.parse(selectedMonth)
    val date = selectedDate?.let(LocalDate::parse)
    val propertyNames = state.properties.associate { it.id to it.name }
    // Bills are concatenated before deadlines, and sortedBy is stable, so on the same date bills
    // come first. Completed entries are dropped unless the toggle is on.
    val allEntries = (
            state.visibleBills.map { AgendaEntry(bill = it, deadline = null) } +
                    state.visibleDeadlines.map {
                        AgendaEntry(bill = null, deadline = it)
                    }
            )
        .filter { showCompleted || !it.completed }
        .sortedBy { it.date }
    // In CALENDAR a selected month of 2024-05 with no day keeps every May entry; selecting
    // 2024-05-10 keeps only entries on that day. ALL applies no further filter.
    val filteredEntries = when (selectedView) {
        AgendaView.CALENDAR -> allEntries.filter {
            YearMonth.from(it.date) == month &&
                    (date == null || date == it.date)
        }
        AgendaView.ALL -> allEntries
        // Bills carry a null deadline, so this view holds only deadlines in the warranty category.
        AgendaView.WARRANTIES -> allEntries.filter {
            it.deadline?.category == DeadlineCategory.GARANZIA
        }
    }

    Page {
        item {
            SectionTitle(
                title = "Scadenzario",
                action = "Nuovo",
                onAction = {
                    editing = DeadlineEntity(
                        title = "",
                        category = DeadlineCategory.ALTRO,
                        dueDate = LocalDate.now().plusDays(7),
                        propertyId = state.propertyId
                    )
                }
            )
            Text(
                "Bollette, imposte, assicurazioni, manutenzioni e garanzie sono organizzate in un'unica agenda.",
                color = RiverSecondary
            )
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // One chip per AgendaView value, each given equal width through weight.
                AgendaView.entries.forEach { view ->
                    FilterChip(
                        selected = selectedView == view,
                        onClick = {
                            selectedView = view
                        },
                        label = { Text(view.label) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            // Toggling this chip changes allEntries, so it affects every view and the calendar
            // counts.
            FilterChip(
                selected = showCompleted,
                onClick = { showCompleted = !showCompleted },
                label = { Text("Mostra completate") },
                modifier = Modifier.padding(top = 8.dp)
            )
        }
        if (selectedView == AgendaView.CALENDAR) {
            item {
                // Counts come from allEntries, not filteredEntries, so every day of the month
                // shows its total even while a single day is selected.
                MonthCalendar(
                    month = month,
                    date = date,
                    counts = allEntries.groupingBy { it.date }.eachCount(),
                    onMonthChange = {
                        selectedMonth = it.toString()
                        selectedDate = null
                    },
                    onDayChange = {
                        selectedDate = it?.toString()
                    }
                )
            }
        }
        // The empty message covers the case where the current view and filters leave nothing, even
        // if other entries exist.
        if (filteredEntries.isEmpty()) {
            item {
                MessagePanel(
                    "Scadenzario vuoto",
                    "In Impostazioni scegli l'immobile di riferimento e carica una bolletta PDF oppure crea una scadenza manuale."
                )
            }
        }
        // Keying items by AgendaEntry::key keeps each card's identity when the list is resorted or
        // filtered.
        items(
            filteredEntries,
            key = AgendaEntry::key
        ) { entry ->
            AgendaItem(
                entry,
                propertyNames,
                model,
                state,
                { editing = it }
            ) { deleting = it }
        }
    }
    // The target is cleared before deleteDeadline is called, so the dialog closes at once whatever
    // the outcome.
    deleting?.let { deadline ->
        DeleteConfirmation(
            title = "Eliminare la scadenza?",
            message = "«${deadline.title}» verrà rimossa. Le altre occorrenze già create saranno conservate.",
            saving = state.saving,
            onDismiss = { deleting = null },
            onConfirm = {
                deleting = null
                model.deleteDeadline(deadline.id)
            }
        )
    }
    // The editor is cleared only from the callback given to saveDeadline, so it stays open while
    // the save runs.
    editing?.let { draft ->
        DeadlineEditor(
            entity = draft,
            properties = state.properties,
            saving = state.saving,
            onCancel = { editing = null },
            onSave = { updated, attachment ->
                model.saveDeadline(updated, attachment) {
                    editing = null
                }
            }
        )
    }
}

/**
 * Each field is kept as editable text and parsed on every recomposition. Save is enabled only when
 * all parsed values are acceptable, and the result is a copy of the incoming entity carrying the
 * new values.
 */
@Composable
private fun DeadlineEditor(
    entity: DeadlineEntity,
    properties: List<PropertyEntity>,
    saving: Boolean,
    onCancel: () -> Unit,
    onSave: (DeadlineEntity, Uri?) -> Unit
) {
    // Field states are seeded once from the entity when the editor enters composition.
    var propertyId by remember { mutableStateOf(entity.propertyId) }
    var title by remember { mutableStateOf(entity.title) }
    var category by remember { mutableStateOf(entity.category) }
    var dueDate by remember { mutableStateOf(entity.dueDate) }
    var purchaseDate by remember { mutableStateOf(entity.purchaseDate) }
    var amount by remember { mutableStateOf(entity.estimatedAmountCents.centsInput()) }
    var reminder by remember { mutableStateOf(entity.reminderDaysBefore.toString()) }
    var recurrence by remember {
        mutableStateOf(entity.recurrenceMonths?.toString().orEmpty())
    }
    var notes by remember { mutableStateOf(entity.notes.orEmpty()) }
    var attachment by remember { mutableStateOf<Uri?>(null) }

    val parsedAmount = amount.parseCents()
    // The reminder must be a whole number from 0 to 365 and the recurrence from 1 to 120; anything
    // else parses to null.
    val parsedReminder = reminder.toIntOrNull()?.takeIf { it in 0..365 }
    val parsedRecurrence = recurrence.toIntOrNull()?.takeIf { it in 1..120 }
    val warranty = category == DeadlineCategory.GARANZIA
    // A blank amount or blank recurrence is accepted, a reminder is required, and for warranties
    // the recurrence text is ignored. For example, a recurrence of "0" on a non-warranty makes the
    // form invalid.
    val valid = title.isNotBlank() &&
            (amount.isBlank() || parsedAmount != null) &&
            parsedReminder != null &&
            (warranty || recurrence.isBlank() || parsedRecurrence != null)

    // An id of 0 marks a new deadline.
    Editor(
        title = if (entity.id == 0L) "Nuova scadenza" else "Modifica scadenza",
        saving = saving,
        onDismiss = onCancel,
        canSave = valid,
        onSave = {
            onSave(
                entity.copy(
                    propertyId = propertyId,
                    title = title.trim(),
                    category = category,
                    dueDate = dueDate,
                    recurrenceMonths = if (category == DeadlineCategory.GARANZIA) null else parsedRecurrence,
                    estimatedAmountCents = parsedAmount,
                    reminderDaysBefore = parsedReminder ?: 7,
                    notes = notes.trim().ifEmpty { null },
                    purchaseDate = if (category == DeadlineCategory.GARANZIA) purchaseDate else null
                ),
                attachment
            )
        }
    ) {
        // The null choice comes first and means a deadline not tied to any property.
        Choice(
            "Immobile",
            propertyId,
            listOf<Long?>(null) + properties.map { it.id },
            { id ->
                properties.firstOrNull { it.id == id }?.name
                    ?: "Scadenza generale"
            },
            { propertyId = it }
        )
        Choice("Categoria", category, DeadlineCategory.entries, { it.label() }) {
            category = it
        }
        OutlinedTextField(
            title,
            { title = it },
            label = { Text("Titolo") },
            singleLine = true
        )
        if (warranty) {
            // Picking a purchase date resets the due date to 24 months later, for example
            // 2024-03-15 becomes 2026-03-15. Clearing the purchase date leaves the due date
            // unchanged.
            DateField("Data di acquisto", purchaseDate, {
                purchaseDate = it
                if (it != null) dueDate = it.plusMonths(24)
            }, required = true)
        }
        // A cleared date is ignored and the previous due date is kept, so the due date is never
        // null.
        DateField(
            "Scadenza",
            dueDate,
            { dueDate = it ?: dueDate }
        )
        OutlinedTextField(
            amount,
            { amount = it },
            label = { Text("Importo stimato (euro)") },
            singleLine = true
        )
        OutlinedTextField(
            reminder,
            { reminder = it },
            label = { Text("Avviso da giorni") },
            singleLine = true
        )
        // The recurrence field is hidden for warranties. Its text stays in state but is not used
        // when saving.
        if (!warranty) {
            OutlinedTextField(
                recurrence,
                { recurrence = it },
                label = { Text("Ricorrenza in mesi") },
                supportingText = {
                    Text(
                        "Vuoto per una scadenza singola; 6 per semestrale; 12 per annuale."
                    )
                },
                singleLine = true
            )
        }
        OutlinedTextField(
            notes,
            { notes = it },
            label = { Text("Note") }
        )
        // The newly picked Uri is shown alongside the entity's stored attachment path, and picking
        // is disabled while a save is running.
        AttachmentField(
            attachment,
            entity.attachmentPath,
            canPick = !saving
        ) { attachment = it }
    }
}

/** The card of one agenda entry; an entry without property is a general deadline. */
@Composable
private fun AgendaItem(
    entry: AgendaEntry,
    propertyNames: Map<Long, String>,
    model: CasaViewModel,
    state: CasaUiState,
    onEdit: (DeadlineEntity) -> Unit,
    onDelete: (DeadlineEntity) -> Unit
) {
    // The property comes from the bill if there is one, otherwise from the deadline. A null id, or
    // an id missing from the name map, both fall back to the general label.
    val propertyId = entry.bill?.propertyId ?: entry.deadline?.propertyId
    OutlinedCard(Modifier.fillMaxWidth()) {
        DeadlineCardContent(entry.bill, entry.deadline, propertyId?.let(propertyNames::get) ?: "Scadenza generale", entry, model, state, onEdit, onDelete)
    }
}
