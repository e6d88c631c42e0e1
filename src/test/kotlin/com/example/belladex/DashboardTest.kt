package com.example.belladex

import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.ConsumptionUnit
import com.example.belladex.data.local.entity.DeadlineCategory
import com.example.belladex.data.local.entity.DeadlineEntity
import com.example.belladex.data.local.entity.UtilityType
import com.example.belladex.ui.CasaActivity
import com.example.belladex.ui.components.money
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class DashboardTest {
    private val year = LocalDate.now().year

    @get:Rule(order = 0) val providers = ManifestProviders()
    @get:Rule(order = 1) val seed = Seed {
        val sea = property("Casa al mare")
        repository.saveBill(BillEntity(propertyId = 1, utilityType = UtilityType.LUCE, providerName = "Il \"Gas\"", amountCents = 10_000,
            dueDate = LocalDate.of(year, 2, 10), isPaid = true))
        repository.saveBill(BillEntity(propertyId = sea, utilityType = UtilityType.ACQUA, providerName = "=SOMMA(1)", amountCents = 5_000,
            dueDate = LocalDate.of(year, 3, 10), isPaid = true))
        // An open deadline of the year before: overdue, outside this year's total.
        repository.saveDeadline(DeadlineEntity(propertyId = null, title = "Revisione caldaia", category = DeadlineCategory.MANUTENZIONE,
            dueDate = LocalDate.of(year - 1, 12, 1), estimatedAmountCents = 3_000))
        repository.saveDeadline(DeadlineEntity(propertyId = null, title = "Assicurazione", category = DeadlineCategory.ASSICURAZIONE,
            dueDate = LocalDate.of(year + 1, 6, 1)))
        // The same month a year apart: 25% more spent for the same consumption.
        repository.saveBill(BillEntity(propertyId = 1, utilityType = UtilityType.GAS, providerName = "Gas Nord", amountCents = 8_000,
            consumptionValue = 200.0, consumptionUnit = ConsumptionUnit.Smc, periodStart = LocalDate.of(year - 2, 1, 1),
            periodEnd = LocalDate.of(year - 2, 1, 31), dueDate = LocalDate.of(year - 2, 2, 20), isPaid = true))
        repository.saveBill(BillEntity(propertyId = 1, utilityType = UtilityType.GAS, providerName = "Gas Nord", amountCents = 10_000,
            consumptionValue = 204.0, consumptionUnit = ConsumptionUnit.Smc, periodStart = LocalDate.of(year - 1, 1, 1),
            periodEnd = LocalDate.of(year - 1, 1, 31), dueDate = LocalDate.of(year - 1, 2, 20), isPaid = true))
    }
    /**
     * The exports toast after their withContext(IO) block, on the composition's dispatcher: on a
     * device the main thread. The rule's default dispatcher is unconfined and would resume on the
     * IO thread, so effects run on a standard test dispatcher that the rule drives from the main
     * thread.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 2) val rule = createAndroidComposeRule(CasaActivity::class.java, StandardTestDispatcher())

    @Test
    fun yearTotalsOverduePerPropertyAndStepper() {
        rule.waitForText(money(15_000))
        rule.onNodeWithText("1").assertExists() // In ritardo; Scadenze shows 2
        rule.onNodeWithText("Spesa per casa").assertExists()
        rule.onNodeWithText("Prima casa").assertExists()
        rule.onNodeWithText(money(10_000)).assertExists()
        rule.onNodeWithText(money(5_000)).assertExists()
        rule.onNodeWithText("−1").performClick()
        // The year before: the deadline and the later gas bill.
        rule.waitForText(money(13_000))
    }

    @Test
    fun alertsABillThatCostsMoreAtSimilarConsumption() {
        rule.onNodeWithText("−1").performClick()
        rule.waitForText(money(13_000))
                rule.waitForText("Costo +25% rispetto allo stesso mese dell'anno precedente.")
        rule.onNodeWithText("Gas: ${money(10_000)}").assertExists()
    }

    @Test
    fun exportsTheYearAsCsv() {
        val file = File(context.cacheDir, "report.csv")
        rule.waitForText(money(15_000))
        rule.onNodeWithText("Esporta CSV").performClick()
        rule.activity.answerLastRequest(Uri.fromFile(file))
        rule.waitForToast("CSV esportato.")
        val lines = file.readText().split("\r\n")
        assertEquals("Immobile,Categoria,Titolo,Importo EUR,Dal,Al,Consumo,Unità,Scadenza,Completata", lines[0])
        assertTrue(lines.contains("\"Prima casa\",\"Luce\",\"Il \"\"Gas\"\"\",100.00,,,,,$year-02-10,Sì"))
        assertTrue(lines.contains("\"Casa al mare\",\"Acqua\",\"'=SOMMA(1)\",50.00,,,,,$year-03-10,Sì"))
        assertFalse(file.readText().contains("Gas Nord"))
        assertEquals(listOf(""), lines.drop(3))
    }

    @Test
    fun exportsTheYearAsPdf() {
        val file = File(context.cacheDir, "report.pdf")
        rule.waitForText(money(15_000))
        rule.onNodeWithText("Esporta PDF").performClick()
        rule.activity.answerLastRequest(Uri.fromFile(file))
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("PDF esportato.", ShadowToast.getTextOfLatestToast())
        val pdf = file.readBytes().toString(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF"))
        // One line per category of the year, with its count of documents.
        assertEquals(listOf("(Acqua) Tj", "(Luce) Tj"), Regex("""\((Acqua|Luce|Manutenzione)\) Tj""").findAll(pdf).map { it.value }.toList())
    }
}
