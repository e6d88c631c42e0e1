package com.example.belladex

import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.UtilityType
import com.example.belladex.ui.CasaActivity
import com.example.belladex.ui.components.money
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class BillsTest {
    private lateinit var storedAttachment: String

    @get:Rule(order = 0) val providers = ManifestProviders()
    @get:Rule(order = 1) val seed = Seed {
        val sea = property("Casa al mare")
        storedAttachment = attachment(byteArrayOf(7, 7, 7))
        repository.saveBill(BillEntity(propertyId = 1, utilityType = UtilityType.LUCE, providerName = "Enel", amountCents = 4_000,
            dueDate = LocalDate.now(), attachmentPath = storedAttachment))
        repository.saveBill(BillEntity(propertyId = sea, utilityType = UtilityType.ACQUA, providerName = "Acea", amountCents = 2_000,
            dueDate = LocalDate.now().plusDays(5)))
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<CasaActivity>()

    private fun openBills() {
        rule.tab("Bollette").performClick()
        rule.waitForText("Acea")
    }

    @Test
    fun addsABillWithAnImageAndEditsIt() {
        openBills()
        rule.onNodeWithText("Nuova").performClick()
        rule.onNodeWithText("Scegli file").performClick()
        val request = rule.activity.answerLastRequest(sharedFile("scan.png", byteArrayOf(1, 2, 3)))
        assertEquals("android.intent.action.OPEN_DOCUMENT", request.action)
        rule.waitForText("Nuovo allegato pronto")
        rule.field("Fornitore").performTextReplacement("Hera")
        rule.field("Importo").performTextReplacement("1.234,50")
        rule.inDialog("Salva").performClick()
        rule.waitForText(money(123_450))
        val saved = storedBills().single { it.providerName == "Hera" }
        assertEquals(listOf(1, 2, 3), File(context.filesDir, saved.attachmentPath!!).readBytes().map(Byte::toInt))

        // The list keeps the database's order.
        val editIndex = storedBills().indexOfFirst { it.providerName == "Hera" }
        rule.onAllNodesWithContentDescription("Modifica")[editIndex].performClick()
        rule.field("Fornitore").performTextReplacement("Hera Comm")
        rule.inDialog("Salva").performClick()
        rule.waitForNoText("Salva")
        assertEquals(saved.copy(providerName = "Hera Comm"), storedBills().single { it.id == saved.id })
    }

    @Test
    fun searchesByProviderAndByPropertyName() {
        openBills()
        rule.field("Cerca").performTextReplacement("enel")
        rule.waitForNoText("Acea")
        rule.onNodeWithText("Enel").assertExists()
        rule.field("Cerca").performTextReplacement("al mare")
        rule.waitForNoText("Enel")
        rule.onNodeWithText("Acea").assertExists()
        rule.field("Cerca").performTextReplacement("Iren")
        rule.waitForText("Nessun risultato")
    }

    @Test
    fun togglesPaidStampingAndClearingThePaidDate() {
        openBills()
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.waitUntil(10_000) { storedBills().single { it.providerName == "Enel" }.paidDate == LocalDate.now() }
        rule.waitUntil(10_000) { rule.onAllNodes(isOn()).fetchSemanticsNodes().size == 1 } // the list has caught up
        rule.onNode(isOn()).performClick()
        rule.waitUntil(10_000) { storedBills().single { it.providerName == "Enel" }.let { !it.isPaid && it.paidDate == null } }
    }

    @Test
    fun deletesAfterConfirmationAndTheAttachmentGoes() {
        openBills()
        rule.onAllNodesWithContentDescription("Elimina")[0].performClick()
        rule.inDialog("Eliminare la bolletta?").assertExists()
        rule.inDialog("Elimina").performClick()
        rule.waitForNoText("Enel")
        rule.waitUntil(10_000) { !File(context.filesDir, storedAttachment).exists() }
        assertNull(storedBills().firstOrNull { it.providerName == "Enel" })
    }

    @Test
    fun theEditorRefusesAnEmptyProviderOrAMalformedAmount() {
        openBills()
        rule.onNodeWithText("Nuova").performClick()
        rule.inDialog("Salva").assertIsNotEnabled()
        rule.field("Fornitore").performTextReplacement("Hera")
        rule.inDialog("Salva").assertIsEnabled()
        rule.field("Importo").performTextReplacement("12,345")
        rule.inDialog("Salva").assertIsNotEnabled()
    }

    @Test
    fun takingAPhotoOfABillOpensTheEditorWithTheCamera() {
        openBills()
        rule.onNodeWithText("Scatta bolletta").performClick()
        rule.waitForText("Nuova bolletta")
        val request = rule.activity.answerLastRequest(null)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
    }
}
