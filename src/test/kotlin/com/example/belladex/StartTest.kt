/*
 * Launches CasaActivity under Robolectric on a 411 by 891 dp screen with native drawing, once the
 * manifest's providers exist. It then checks the dashboard header, the settings icon and the four
 * bottom tabs, draws the window into home.png and opens the Immobili tab.
 */
package com.example.belladex

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.belladex.ui.CasaActivity
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: CasaActivity as the launcher opens it. Writes target/screenshots/home.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTest {
    @get:Rule(order = 0) val providers = ManifestProviders()
    /**
     * Order 0 makes the provider rule the outer one, so the providers are created before this rule
     * launches the activity.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<CasaActivity>()

    @Test
    fun opensOnTheDashboardWithHeaderTabsAndTheFirstProperty() {
        rule.waitForText("Clôture annuelle")
        rule.onNodeWithText("Cruscotto Casa").assertIsDisplayed()
        rule.onNodeWithContentDescription("Impostazioni").assertIsDisplayed()
        listOf("Cruscotto", "Bollette", "Scadenze", "Immobili").forEach { rule.tab(it).assertIsDisplayed() }
        rule.waitForIdle()
        val decor = rule.activity.window.decorView
        // With w411dp-h891dp-xhdpi (density 2) the screen is 822 by 1782 pixels. createBitmap
        // throws on a zero width or height, so the view must already be laid out, which the
        // waitForIdle above ensures.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screenshots").apply { mkdirs() }.resolve("home.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Fails when compress wrote nothing to the file.
        assertTrue(file.length() > 0)
        // A new database holds "Prima casa".
        rule.tab("Immobili").performClick()
        rule.waitForText("Prima casa")
    }
}
