package com.example.belladex

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.belladex.data.local.entity.DeadlineCategory
import com.example.belladex.data.local.entity.DeadlineEntity
import com.example.belladex.ui.CasaActivity
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** "Apri allegato" through the <package>.allegati provider. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class AttachmentTest {
    private val bytes = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2)

    @get:Rule(order = 0) val providers = ManifestProviders()
    @get:Rule(order = 1) val seed = Seed {
        repository.saveDeadline(DeadlineEntity(propertyId = null, title = "Garanzia lavatrice", category = DeadlineCategory.GARANZIA,
            dueDate = LocalDate.now(), attachmentPath = attachment(bytes)))
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<CasaActivity>()

    private fun openAttachment() {
        rule.tab("Scadenze").performClick()
        rule.waitForText("Garanzia lavatrice")
        rule.onNodeWithText("Apri allegato").performClick()
    }

    @Test
    fun opensTheFileForReadingWithItsType() {
        openAttachment()
        val view = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("image/png", context.contentResolver.getType(view.data!!))
        assertEquals(bytes.toList(), context.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() }.toList())
    }

    @Test
    fun withNoAppToOpenItAToastSaysSo() {
        shadowOf(context as Application).checkActivities(true)
        openAttachment()
        assertEquals("Nessuna app disponibile per aprire l’allegato.", ShadowToast.getTextOfLatestToast())
    }
}
