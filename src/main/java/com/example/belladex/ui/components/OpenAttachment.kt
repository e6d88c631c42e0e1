/*
 * Shows a button that asks another app to view a stored attachment, sharing it through this app's
 * content provider with temporary read access.
 */
package com.example.belladex.ui.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/** Opens a stored attachment through a content URI with read permission granted.
 *  It renders nothing when `path` is null. */
@Composable
fun OpenAttachment(path: String?) {
    if (path == null) return
    val context = LocalContext.current
    // The URI is built only on click: authority is the package name plus ".allegati", and the path
    // is appended as already encoded, so it must not contain raw reserved characters.
    TextButton(onClick = {
        val uri = Uri.Builder()
            .scheme("content")
            .authority("${context.packageName}.allegati")
            .appendEncodedPath(path)
            .build()
        val intent = Intent(Intent.ACTION_VIEW)
            .setData(uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            // When no installed app handles the view intent, a long toast replaces the crash the
            // uncaught exception would cause.
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                context,
                "Nessuna app disponibile per aprire l’allegato.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }) { Text("Apri allegato") }
}
