/*
 * Drives the settings screen of CasaActivity: setting, locking, unlocking, changing and removing
 * the password, the dark theme, backup export and restore, reminder scheduling, and the about and
 * donation dialogs. UnlockTest below starts the app with a password already set. The rules set up
 * the WorkManager test instance first, then providers and a seeded bill with a two-byte
 * attachment, and start the activity last, so the app sees all of them from its first screen.
 * Results are checked on screen and in stored state through AppPreferences, storedBills,
 * attachmentFiles and WorkManager.
 */
package com.example.belladex

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.UtilityType
import com.example.belladex.data.storage.AppPreferences
import com.example.belladex.ui.CasaActivity
import java.io.File
import java.time.LocalDate
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TALL)
class SettingsTest {
    @get:Rule(order = 0) val workManager = object : ExternalResource() {
        // Runs before the activity starts, so the WorkManager the app reaches is the test
        // instance.
        override fun before() = WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }
    @get:Rule(order = 1) val providers = ManifestProviders()
    @get:Rule(order = 2) val seed = Seed {
        repository.saveBill(BillEntity(propertyId = 1, utilityType = UtilityType.LUCE, providerName = "Enel", amountCents = 4_000,
            dueDate = LocalDate.now(), attachmentPath = attachment(byteArrayOf(4, 2))))
    }
    @get:Rule(order = 3) val rule = createAndroidComposeRule<CasaActivity>()

    private fun openSettings() {
        rule.onNodeWithContentDescription("Impostazioni").performClick()
        rule.waitForText("Sicurezza")
    }

    /**
     * Opens the dialog from a settings row, fills each labelled field in the order given, then
     * presses the confirming button inside the dialog.
     */
    private fun passwordDialog(row: String, vararg fields: Pair<String, String>, confirm: String = "Salva") {
        rule.onNodeWithText(row).performClick()
        fields.forEach { (label, value) -> rule.field(label).performTextReplacement(value) }
        rule.inDialog(confirm).performClick()
    }

    @Test
    fun setsLocksUnlocksChangesAndRemovesThePassword() {
        openSettings()
        passwordDialog("Imposta password", "Nuova password" to "segreta123", "Ripeti la password" to "segreta123")
        rule.waitForText("Cambia password", timeout = 30_000)
        // Blocca ora locks the app at once, so the unlock screen with its Password field is what
        // the next steps type into.
        rule.onNodeWithText("Blocca ora").performClick()
        rule.field("Password").performTextReplacement("sbagliata")
        rule.onNodeWithText("Sblocca").performClick()
        rule.waitForText("Password errata.", timeout = 30_000)
        rule.field("Password").performTextReplacement("segreta123")
        rule.onNodeWithText("Sblocca").performClick()
        // Unlocking starts the navigation again, on the dashboard.
        rule.waitForText("Clôture annuelle", timeout = 30_000)
        openSettings()

        // A wrong current password keeps the dialog open with an error. The new-password fields
        // keep their values, so only the current one is retyped before saving again.
        passwordDialog("Cambia password", "Password attuale" to "sbagliata", "Nuova password" to "nuovaPass1", "Ripeti la password" to "nuovaPass1")
        rule.waitForText("Password attuale errata.", timeout = 30_000)
        rule.field("Password attuale").performTextReplacement("segreta123")
        rule.inDialog("Salva").performClick()
        // The dialog counts as closed once its Password attuale label is gone.
        rule.waitForNoText("Password attuale", timeout = 30_000)
        assertTrue(AppPreferences(context).verify("nuovaPass1"))

        passwordDialog("Rimuovi password", "Password attuale" to "nuovaPass1", confirm = "Rimuovi")
        rule.waitForText("Imposta password", timeout = 30_000)
        assertFalse(AppPreferences(context).hasPassword)
    }

    @Test
    fun theDarkThemeIsAppliedAndKept() {
        openSettings()
        // Sistema is the current theme choice, and clicking it opens the list of options.
        rule.onNodeWithText("Sistema").performClick()
        rule.onNodeWithText("Scuro").performClick()
        // Recreating the activity checks that the choice survives a restart, not only the current
        // composition.
        rule.activityRule.scenario.recreate()
        rule.waitForText("Scuro")
        val decor = rule.activity.window.decorView
        // The whole window is drawn into a bitmap so that a background pixel can be read.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
        // The dark scheme's background, 0xFF101827, at the page's edge.
        assertEquals(0xFF101827.toInt(), bitmap.getPixel(2, decor.height / 2))
        assertEquals("dark", AppPreferences(context).theme)
    }

    @Test
    fun exportsAndRestoresABackup() {
        val archive = File(context.cacheDir, "backup.zip")
        openSettings()
        rule.onNodeWithText("Esporta backup").performClick()
        // The archive's file URI is handed to the activity as the chosen location.
        rule.activity.answerLastRequest(Uri.fromFile(archive))
        rule.waitForToast("Backup salvato.")
        // Two entries are expected, one of them manifest.json.
        ZipFile(archive).use { zip -> assertEquals(2, zip.size()); assertTrue(zip.getEntry("manifest.json") != null) }

        rule.onNodeWithContentDescription("Indietro").performClick()
        rule.tab("Bollette").performClick()
        rule.onNodeWithContentDescription("Elimina").performClick()
        rule.inDialog("Elimina").performClick()
        rule.waitForText("Nessuna bolletta")
        // Deleting the bill also removes its attachment file, so the restore below must bring the
        // bytes back from the archive.
        rule.waitUntil(10_000) { attachmentFiles().isEmpty() }

        openSettings()
        rule.onNodeWithText("Ripristina backup").performClick()
        rule.activity.answerLastRequest(Uri.fromFile(archive))
        rule.inDialog("Ripristina").performClick()
        rule.waitForToast("Backup ripristinato.")
        assertEquals("Enel", storedBills().single().providerName)
        // The restored path is relative to filesDir, and the file must hold the seeded bytes 4 and
        // 2.
        assertEquals(listOf(4, 2), File(context.filesDir, storedBills().single().attachmentPath!!).readBytes().map(Byte::toInt))
    }

    @Test
    fun aFileThatIsNoBackupIsRefusedAndTheDataStays() {
        openSettings()
        rule.onNodeWithText("Ripristina backup").performClick()
        // A plain text file is offered in place of an archive.
        rule.activity.answerLastRequest(Uri.fromFile(File(context.cacheDir, "note.txt").apply { writeText("non è un backup") }))
        rule.inDialog("Ripristina").performClick()
        rule.waitForText("Ripristino non riuscito", substring = true)
        assertEquals("Enel", storedBills().single().providerName)
        // A failed restore must leave both the bill and its attachment in place.
        assertEquals(1, attachmentFiles().size)
    }

    @Test
    fun schedulesAndCancelsTheReminders() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openSettings()
        rule.onNodeWithText("Attiva promemoria").performClick()
        rule.waitForToast("Promemoria attivati.")
        // Reads the state of the single job under the unique name home-reminders.
        val work = { WorkManager.getInstance(context).getWorkInfosForUniqueWork("home-reminders").get().single().state }
        assertFalse(work().isFinished)
        rule.onNodeWithText("Disattiva promemoria").performClick()
        // The cancelled state is awaited because it can follow the click only after a delay.
        rule.waitUntil(10_000) { work() == WorkInfo.State.CANCELLED }
    }

    @Test
    fun aboutShowsTheVersionAndTheDonationOpensTheLink() {
        openSettings()
        rule.onNodeWithText("Cruscotto Casa · Versione 1.0").performClick()
        rule.inDialog("Cruscotto Casa · 1.0").assertExists()
        rule.inDialog("Chiudi").performClick()
        rule.onNodeWithText("Fai una donazione").performClick()
        rule.inDialog("Dona").performClick()
        // The donation is expected to start a view intent for its address.
        val browser = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.sostegno.example/dona/", browser.dataString)
        // With no app for the link, the address is shown instead.
        shadowOf(context as Application).checkActivities(true)
        // With checkActivities(true), Robolectric refuses to start an activity that nothing
        // resolves, so this second press takes the fallback path.
        rule.inDialog("Dona").performClick()
        assertEquals("Apri www.sostegno.example/dona/ nel browser.", ShadowToast.getTextOfLatestToast())
    }
}


@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class UnlockTest {
    @get:Rule(order = 0) val password = object : ExternalResource() {
        // The password is stored before the activity starts, so the app opens on the unlock
        // screen.
        override fun before() = AppPreferences(context).setPassword("segreta123")
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<CasaActivity>()

    @Test
    fun theUnlockScreenCanCloseTheApp() {
        rule.onNodeWithText("Sblocca").assertExists()
        // While the app is locked, no tab is shown.
        rule.tab("Cruscotto").assertDoesNotExist()
        rule.onNodeWithText("Esci dall'app").performClick()
        assertTrue(rule.activity.isFinishing)
    }
}
