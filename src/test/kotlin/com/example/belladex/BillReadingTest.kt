package com.example.belladex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.belladex.ui.CasaActivity
import java.io.ByteArrayOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** "Leggi bolletta" on an attached image, read by the ML Kit stand-in (tesseract). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TALL)
class BillReadingTest {
    @get:Rule(order = 0) val providers = ManifestProviders()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<CasaActivity>()

    /** A white PNG with these lines of black text, as a photographed bill. */
    private fun scan(vararg lines: String): Uri {
        val bitmap = Bitmap.createBitmap(1400, 120 + 80 * lines.size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 44f }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 60f, 110f + 80 * i, paint) }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        return sharedFile("scan-${lines.size}.png", png)
    }

    private fun attachAndRead(image: Uri) {
        rule.tab("Bollette").performClick()
        rule.onNodeWithText("Nuova").performClick()
        rule.onNodeWithText("Scegli file").performClick()
        rule.activity.answerLastRequest(image)
        rule.field("Fornitore").performTextReplacement("Da leggere")
        rule.onNodeWithText("Leggi bolletta").performClick()
        rule.waitForText("Dati letti", substring = true, timeout = 30_000)
    }

    @Test
    fun fillsProviderAmountDueDateAndUtility() {
        attachAndRead(scan("Fornitore: Acqua Chiara", "Servizio idrico integrato", "Totale da pagare: 87,45", "Data di scadenza: 15/03/2027"))
        rule.field("Acqua Chiara").assertExists()
        rule.field("87,45").assertExists()
        rule.onNodeWithText("15/03/2027").assertExists()
        rule.onNodeWithText("Acqua").assertExists()
    }

    @Test
    fun anImageWithoutTextLeavesTheFieldsAsTheyWere() {
        attachAndRead(scan())
        rule.field("Da leggere").assertExists()
        rule.onNodeWithText("Luce").assertExists()
    }
}
