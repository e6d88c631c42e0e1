/*
 * Copies a content Uri into app-private storage as attachments/<random UUID>.<extension> and
 * returns that relative path. resolve turns such a path back into a File under filesDir, checking
 * its shape first. Only PDFs and image types whose extension is alphanumeric are accepted.
 */
package com.example.belladex.data.storage

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AttachmentStorage(context: Context) {
    private val resolver = context.contentResolver
    private val files = context.filesDir

    suspend fun importFile(source: Uri): String = withContext(Dispatchers.IO) {
        // For example, "image/png" maps to "png", while "text/plain" or an unknown type ends in
        // the IOException.
        val extension = when (val type = resolver.getType(source)) {
            "application/pdf" -> "pdf"
            null -> null
            else -> if (type.startsWith("image/")) MimeTypeMap.getSingleton().getExtensionFromMimeType(type) else null
        }?.takeIf { it.matches(Regex("[a-zA-Z0-9]+")) } ?: throw IOException("Formato allegato non supportato.")
        val directory = File(files, "attachments").apply {
            // isDirectory is checked again after mkdirs fails, in case the folder appeared
            // meanwhile.
            if (!isDirectory && !mkdirs() && !isDirectory) throw IOException("Impossibile creare la cartella degli allegati.")
        }
        val name = "${UUID.randomUUID()}.$extension"
        val file = File(directory, name)
        try {
            resolver.openInputStream(source)?.use { input ->
                file.outputStream().use(input::copyTo)
            } ?: throw IOException("Allegato non disponibile.")
        } catch (exception: Exception) {
            // Deletes any partial copy, including when no stream could be opened, before
            // rethrowing.
            file.delete(); throw exception
        }
        "attachments/$name"
    }

    fun resolve(path: String): File {
        // Accepts only a 36-character name of hex digits and hyphens plus an alphanumeric
        // extension, optionally prefixed by "attachments/", so no other separators appear.
        require(path.matches(Regex("(?:attachments/)?[0-9a-f-]{36}\\.[a-zA-Z0-9]+")))
        return File(files, path)
    }
}
