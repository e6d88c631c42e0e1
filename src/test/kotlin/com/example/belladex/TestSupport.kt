package com.example.belladex

import android.app.Activity
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.example.belladex.data.local.AppDatabase
import com.example.belladex.data.local.dao.CasaDao
import com.example.belladex.data.local.entity.PropertyEntity
import com.example.belladex.data.local.entity.PropertyType
import com.example.belladex.data.repository.CasaRepository
import com.example.belladex.data.storage.AttachmentStorage
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Creates the manifest's content providers, as Android does before the first activity starts
 * (Robolectric leaves them out). WorkManager's startup initializer runs only once per JVM: its
 * instance is static and outlives a test.
 */
class ManifestProviders : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        val workManagerReady = runCatching { WorkManager.getInstance(context) }.isSuccess
        context.packageManager.getPackageInfo(context.packageName, flags).providers.orEmpty()
            .filterNot { workManagerReady && it.name == "androidx.startup.InitializationProvider" }
            .forEach {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
            }
    }
}

/** Waits until a node with this text (substring when asked) exists; Room answers off the main thread. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) {
    waitUntil(timeout) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
}

/** Waits for a toast, running what other threads post to the main looper meanwhile. */
fun ComposeTestRule.waitForToast(text: String) {
    waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == text }
}

fun ComposeTestRule.waitForNoText(text: String, substring: Boolean = false, timeout: Long = 10_000) {
    waitUntil(timeout) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty() }
}

/** A tab of the bottom bar (its text also names other nodes). */
fun ComposeTestRule.tab(name: String): SemanticsNodeInteraction =
    onNode(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

/** The text field with this label. */
fun ComposeTestRule.field(label: String): SemanticsNodeInteraction = onNode(hasSetTextAction() and hasText(label))

/** A button or text inside a dialog window. */
fun ComposeTestRule.inDialog(text: String): SemanticsNodeInteraction = onNode(hasText(text) and hasAnyAncestor(isDialog()))

val context: Context get() = ApplicationProvider.getApplicationContext()

/** Fills the database and files before the activity starts, through the app's own repository. */
class Seed(private val block: suspend Seeding.() -> Unit) : ExternalResource() {
    override fun before() {
        val database = AppDatabase.open(context)
        try { runBlocking { Seeding(CasaRepository(database, AttachmentStorage(context))).block() } } finally { database.close() }
    }
}

class Seeding(val repository: CasaRepository) {
    suspend fun property(name: String): Long = repository.saveProperty(PropertyEntity(name = name, type = PropertyType.SECONDA_CASA))

    /** A stored attachment as importFile leaves it: files/attachments/<uuid>.<extension>. */
    fun attachment(bytes: ByteArray, extension: String = "png"): String =
        "attachments/${UUID.randomUUID()}.$extension".also { File(context.filesDir, it).apply { parentFile!!.mkdirs() }.writeBytes(bytes) }
}

/** Reads the database through a second connection, as it stands now. */
fun <T> query(block: suspend CasaDao.() -> T): T {
    val database = AppDatabase.open(context)
    try { return runBlocking { database.casaDao().block() } } finally { database.close() }
}

fun storedBills() = query { observeBills(null).first() }
fun storedDeadlines() = query { observeDeadlines(null).first() }

fun attachmentFiles(): List<File> = File(context.filesDir, "attachments").listFiles().orEmpty().toList()

/** A file the allegati provider serves, as a document picker or the camera hands it over. */
fun sharedFile(name: String, bytes: ByteArray): Uri {
    val file = File(context.cacheDir, "camera/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    return FileProvider.getUriForFile(context, "${context.packageName}.allegati", file)
}

/** Answers the last request the activity started for a result, as the picker or camera would. */
fun Activity.answerLastRequest(data: Uri?): Intent {
    val shadow = shadowOf(this)
    val request = shadow.nextStartedActivityForResult
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(data))
    return request.intent
}

/**
 * A screen tall enough that every item of a page is composed, so no test has to scroll. 320dp
 * wide: under Robolectric a dialog holding a text field on a screen 360dp or wider never stops
 * laying itself out.
 */
const val TALL = "w320dp-h2000dp"
