/*
 * Drives the deadline agenda of CasaActivity under Robolectric with Compose UI actions, and checks
 * both the screen and the stored rows. Rule order matters: ManifestProviders is applied first,
 * then Seed writes four deadlines and one bill, and only then does the compose rule start the
 * activity, so the seeded rows exist from the first display. Several tests pick a button by
 * position from onAllNodesWithText. They compute that position from storedDeadlines() sorted by
 * due date, so they expect the list to show its rows in that same order.
 */
package com.example.belladex

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.DeadlineCategory
import com.example.belladex.data.local.entity.DeadlineEntity
import com.example.belladex.data.local.entity.UtilityType
import com.example.belladex.ui.CasaActivity
import com.example.belladex.ui.components.dateLabel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class DeadlinesTest {
    /**
     * Dates are built from the current month, so most of the seed lands in the month the agenda
     * opens on. The 10th and the 20th stay in it, while Canone, a month on, shows only under Tutte
     * le scadenze or after moving to the next month.
     */
    private val today = LocalDate.now()
    private val tenth = today.withDayOfMonth(10)
    private val twentieth = today.withDayOfMonth(20)

    @get:Rule(order = 0) val providers = ManifestProviders()
    @get:Rule(order = 1) val seed = Seed {
        // Bollo auto and the gas bill share the 10th, so filtering by that day keeps both and
        // drops Tagliando on the 20th.
        repository.saveDeadline(DeadlineEntity(propertyId = 1, title = "Bollo auto", category = DeadlineCategory.TASSA_CASA, dueDate = tenth))
        repository.saveDeadline(DeadlineEntity(propertyId = null, title = "Tagliando", category = DeadlineCategory.MANUTENZIONE, dueDate = twentieth))
        // This row is completed and due on the 20th, so hidingCompletedEntries expects it to
        // vanish when completed entries are hidden.
        repository.saveDeadline(DeadlineEntity(propertyId = null, title = "Vecchia polizza", category = DeadlineCategory.ASSICURAZIONE,
            dueDate = twentieth, isCompleted = true))
        repository.saveDeadline(DeadlineEntity(propertyId = null, title = "Canone", category = DeadlineCategory.ALTRO, dueDate = today.plusMonths(1)))
        repository.saveBill(BillEntity(propertyId = 1, utilityType = UtilityType.GAS, providerName = "Gas Nord", amountCents = 5_000, dueDate = tenth))
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<CasaActivity>()

    /**
     * Waiting for Bollo auto makes sure the agenda has loaded the seed before any position is
     * computed or any click is made.
     */
    private fun openAgenda() {
        rule.tab("Scadenze").performClick()
        rule.waitForText("Bollo auto")
    }

    @Test
    fun completingARecurringDeadlineAddsItsNextOccurrenceOnce() {
        openAgenda()
        rule.onNodeWithText("Tutte le scadenze").performClick()
        rule.onNodeWithText("Nuovo").performClick()
        rule.field("Titolo").performTextReplacement("Pulizia caldaia")
        rule.field("Ricorrenza in mesi").performTextReplacement("1")
        rule.inDialog("Salva").performClick()
        rule.waitForText("Pulizia caldaia")
        // The saved row is read back so that its id and due date can be traced through the later
        // completions.
        val first = storedDeadlines().single { it.title == "Pulizia caldaia" }
        // Clicks the nth button with the given label and lets Compose settle; nth must come from
        // the stored rows in due-date order.
        fun complete(nth: Int, action: String) {
            // The list first catches up with the database that the index comes from.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Riapri").fetchSemanticsNodes().size == storedDeadlines().count { it.isCompleted } }
            rule.onAllNodesWithText(action)[nth].performClick()
            rule.waitForIdle()
        }
        // Gives the first occurrence's position among open deadlines ordered by due date, which is
        // the order of the Segna come completata buttons. sortedBy is stable, so rows with equal
        // due dates keep their stored order.
        val index = { storedDeadlines().filter { !it.isCompleted }.sortedBy { it.dueDate }.indexOfFirst { it.id == first.id } }
        complete(index(), "Segna come completata")
        // Completing a deadline with a one-month recurrence is expected to store a second row with
        // the same title.
        rule.waitUntil(10_000) { storedDeadlines().count { it.title == "Pulizia caldaia" } == 2 }
        // Riapri buttons belong to completed rows, so the position is taken among completed
        // deadlines only.
        complete(storedDeadlines().filter { it.isCompleted }.sortedBy { it.dueDate }.indexOfFirst { it.id == first.id }, "Riapri")
        rule.waitUntil(10_000) { !storedDeadlines().single { it.id == first.id }.isCompleted }
        // Completing the same occurrence a second time must not add a third row; the asserts below
        // check that the chain still has two.
        complete(index(), "Segna come completata")
        rule.waitUntil(10_000) { storedDeadlines().single { it.id == first.id }.isCompleted }
        val chain = storedDeadlines().filter { it.title == "Pulizia caldaia" }
        assertEquals(2, chain.size)
        // The follow-up links back through previousOccurrenceId and falls one month later: a first
        // occurrence due on 15 March gives 15 April.
        assertEquals(first.dueDate.plusMonths(1), chain.single { it.previousOccurrenceId == first.id }.dueDate)
    }

    @Test
    fun aWarrantysPurchaseDateSetsTheDueDate24MonthsOn() {
        openAgenda()
        rule.onNodeWithText("Nuovo").performClick()
        // Opens the category menu; choosing Garanzia replaces the due-date input with a required
        // purchase date.
        rule.onNodeWithText("Altro").performClick()
        rule.onNodeWithText("Garanzia").performClick()
        rule.onNodeWithText("Data di acquisto *").assertExists()
        rule.onNodeWithText("Scegli data").performClick()
        // Confirming the picker with its initial date, taken here as today, should show a due date
        // 24 months later.
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText(dateLabel(today.plusMonths(24))).assertExists()
    }

    @Test
    fun theCalendarFiltersByDayAndMovesByMonth() {
        openAgenda()
        rule.onNodeWithText("Tagliando").assertExists()
        // Day cells are found by an Italian content description that holds weekday, day, month and
        // year; substring allows extra text around it.
        val day = DateTimeFormatter.ofPattern("EEEE d MMMM uuuu", Locale.ITALY)
        rule.onNode(hasContentDescription(tenth.format(day), substring = true)).performClick()
        rule.waitForNoText("Tagliando")
        rule.onNodeWithText("Bollo auto").assertExists()
        // Moving to the next month drops the 10th of this month and brings in Canone.
        rule.onNodeWithContentDescription("Mese successivo").performClick()
        rule.waitForText("Canone")
        rule.onNodeWithText("Bollo auto").assertDoesNotExist()
    }

    @Test
    fun hidingCompletedEntries() {
        openAgenda()
        rule.onNodeWithText("Vecchia polizza").assertExists()
        rule.onNodeWithText("Mostra completate").performClick()
        rule.waitForNoText("Vecchia polizza")
        rule.onNodeWithText("Tagliando").assertExists()
        // An entry without a property is labelled with its category followed by Scadenza generale.
        rule.onNodeWithText("Manutenzione · Scadenza generale").assertExists()
    }

    @Test
    fun deletesAfterConfirmation() {
        openAgenda()
        rule.onNodeWithText("Tutte le scadenze").performClick()
        // Under Tutte le scadenze the Elimina buttons are expected in due-date order across all
        // stored deadlines, completed ones included.
        val index = storedDeadlines().sortedBy { it.dueDate }.indexOfFirst { it.title == "Canone" }
        rule.onAllNodesWithText("Elimina")[index].performClick()
        // The second Elimina is the confirming button in the dialog; nothing is deleted before it
        // is pressed.
        rule.inDialog("Elimina").performClick()
        rule.waitForNoText("Canone")
        assertEquals(null, storedDeadlines().firstOrNull { it.title == "Canone" })
    }

    @Test
    fun marksABillInTheAgendaPaid() {
        openAgenda()
        // The gas bill is the only bill, so there is a single Segna come pagata button.
        rule.onNodeWithText("Segna come pagata").performClick()
        // The paid label carries the bill's due date, while the stored paidDate is the day of
        // payment.
        rule.waitForText("Pagata · ${dateLabel(tenth)}")
        assertEquals(today, storedBills().single().paidDate)
    }

    @Test
    fun theEditorRefusesAnEmptyTitleAndARecurrenceOutside1To120() {
        openAgenda()
        rule.onNodeWithText("Nuovo").performClick()
        // Salva starts disabled because the title is empty.
        rule.inDialog("Salva").assertIsNotEnabled()
        rule.field("Titolo").performTextReplacement("Assicurazione")
        rule.inDialog("Salva").assertIsEnabled()
        // 121 and 0 fall outside the recurrence range of 1 to 120 months, and 120 is accepted
        // again, so both ends of the range are inclusive.
        rule.field("Ricorrenza in mesi").performTextReplacement("121")
        rule.inDialog("Salva").assertIsNotEnabled()
        rule.field("Ricorrenza in mesi").performTextReplacement("0")
        rule.inDialog("Salva").assertIsNotEnabled()
        rule.field("Ricorrenza in mesi").performTextReplacement("120")
        rule.inDialog("Salva").assertIsEnabled()
    }
}
