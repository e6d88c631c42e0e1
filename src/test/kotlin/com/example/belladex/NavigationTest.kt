/*
 * Checks navigation in CasaActivity: moving between the bottom tabs and into settings, filtering
 * bills with the header's property selector, closing the app from the header, and the property
 * editor. The rules run in order, so before the activity starts, Seed has added a second property
 * and one bill on each of the two properties.
 */
package com.example.belladex

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.UtilityType
import com.example.belladex.ui.CasaActivity
import java.time.LocalDate
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class NavigationTest {
    @get:Rule(order = 0) val providers = ManifestProviders()
    @get:Rule(order = 1) val seed = Seed {
        // property() returns the new property's id, which is used below so that the Acea bill
        // belongs to Casa al mare while Enel stays on property 1.
        val sea = property("Casa al mare")
        repository.saveBill(BillEntity(propertyId = 1, utilityType = UtilityType.LUCE, providerName = "Enel", amountCents = 4_000, dueDate = LocalDate.now()))
        repository.saveBill(BillEntity(propertyId = sea, utilityType = UtilityType.ACQUA, providerName = "Acea", amountCents = 2_000, dueDate = LocalDate.now()))
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<CasaActivity>()

    @Test
    fun movesThroughTheTabsAndIntoSettingsAndBack() {
        rule.tab("Bollette").performClick()
        // Each wait looks for a text that only the target screen shows, so the next click happens
        // after the switch.
        rule.waitForText("Cerca")
        rule.tab("Scadenze").performClick()
        rule.waitForText("Scadenzario")
        rule.tab("Immobili").performClick()
        rule.waitForText("Nuovo immobile")
        rule.tab("Cruscotto").performClick()
        rule.waitForText("Clôture annuelle")
        rule.onNodeWithContentDescription("Impostazioni").performClick()
        rule.waitForText("Sicurezza")
        // Settings is a full screen without the bottom bar; going back restores both the dashboard
        // and the tabs.
        rule.tab("Bollette").assertDoesNotExist()
        rule.onNodeWithContentDescription("Indietro").performClick()
        rule.waitForText("Clôture annuelle")
        rule.tab("Bollette").assertExists()
    }

    @Test
    fun theHeaderSelectorFiltersBillsByProperty() {
        rule.tab("Bollette").performClick()
        rule.waitForText("Acea")
        rule.onNodeWithText("Enel").assertExists()
        rule.onNodeWithText("Tutti gli immobili").performClick()
        // hasClickAction narrows the match to the menu entry among the nodes that show the same
        // text.
        rule.onNode(hasText("Casa al mare") and hasClickAction()).performClick()
        // After filtering, the bill of property 1 disappears and only Acea stays.
        rule.waitForNoText("Enel")
        rule.onNodeWithText("Acea").assertExists()
    }

    @Test
    fun theHeaderCloseActionFinishesTheActivity() {
        rule.onNodeWithContentDescription("Chiudi l’app").performClick()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun addsEditsAndDeletesAProperty() {
        rule.tab("Immobili").performClick()
        rule.onNodeWithText("Nuovo immobile").performClick()
        // Salva stays disabled until the required name is filled.
        rule.inDialog("Salva").assertIsNotEnabled()
        rule.field("Nome *").performTextReplacement("Garage")
        rule.inDialog("Salva").performClick()
        rule.waitForText("Garage")
        // Prima casa, Casa al mare, Garage: the new one is edited and, unused, deleted.
        rule.onAllNodesWithText("Modifica")[2].performClick()
        rule.field("Nome *").performTextReplacement("Box auto")
        rule.inDialog("Salva").performClick()
        rule.waitForText("Box auto")
        rule.onNodeWithText("Garage").assertDoesNotExist()
        // Only one Elimina is expected, because each of the two seeded properties has a bill and
        // only the new, unused one offers deletion.
        rule.onAllNodesWithText("Elimina").assertCountEquals(1)
        rule.onNodeWithText("Elimina").performClick()
        rule.inDialog("Elimina").performClick()
        rule.waitForNoText("Box auto")
    }
}
