package com.example.belladex

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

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

fun ComposeTestRule.waitForNoText(text: String, substring: Boolean = false, timeout: Long = 10_000) {
    waitUntil(timeout) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty() }
}

/** A tab of the bottom bar (its text also names other nodes). */
fun ComposeTestRule.tab(name: String): SemanticsNodeInteraction =
    onNode(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
