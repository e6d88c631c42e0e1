/*
 * Exports the database and its attachment files into a ZIP archive and restores both from one.
 * Export takes a snapshot inside a transaction and validates it. It then writes manifest.json as
 * the first entry, followed by each attachment under "files/<path>". Restore reads and validates
 * the manifest first and stages every attachment under a fresh random name. It then replaces all
 * rows in one transaction, rewriting attachment paths to the staged names. After the commit it
 * deletes old files that are no longer referenced; on any failure before the commit it deletes the
 * staged files instead.
 */
package com.example.belladex.data.storage

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import com.example.belladex.data.local.AppDatabase
import com.example.belladex.data.local.dao.CasaDao
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * encodeDefaults makes the format field appear in the JSON even when it keeps its default of 1.
 */
internal val json = Json { encodeDefaults = true }
internal val backupPath = Regex("(?:attachments/)?[0-9a-f-]{36}\\.[a-zA-Z0-9]+")

/**
 * Reads until end of stream. The limit is checked before each chunk is written, so output never
 * receives more than limit bytes. With limit 10 and reads of 8 and then 4, the total of 12 fails
 * before the second chunk is written, leaving 8 bytes written.
 */
internal fun InputStream.copyBounded(output: OutputStream, limit: Long): Long {
    val buffer = ByteArray(32768)
    var total = 0L
    while (true) {
        val read = read(buffer); if (read < 0) break
        total += read.toLong(); require(total <= limit)
        output.write(buffer, 0, read)
    }
    return total
}

class BackupStorage(
    context: Context,
    private val db: AppDatabase,
    private val files: AttachmentStorage
) {
    private val resolver = context.contentResolver
    private val filesDir = context.filesDir
    private val dao: CasaDao get() = db.casaDao()

    suspend fun export(destination: Uri) = withContext(Dispatchers.IO) {
        val manifest = snapshot()
        manifest.validate()
        val manifestJson = json.encodeToString(BackupManifest.serializer(), manifest).encodeToByteArray()
        // The export is held to the same manifest cap that readArchive applies when reading the
        // manifest.
        require(manifestJson.size <= MANIFEST_LIMIT)
        val paths = manifest.paths.sorted()
        val attachments = paths.associateWith(files::resolve)
        // Every referenced file must exist and be non-empty, which matches restore's rule that
        // each written entry has more than zero bytes.
        require(attachments.values.all { it.isFile && it.length() > 0L })
        require(attachments.values.sumOf(File::length) <= BACKUP_LIMIT)
        // The "wt" mode truncates any existing content at the destination.
        val stream = resolver.openOutputStream(destination, "wt") ?: throw IOException("Destinazione non disponibile.")
        ZipOutputStream(stream.buffered()).use { archive ->
            archive.putNextEntry(ZipEntry("manifest.json"))
            archive.write(manifestJson)
            archive.closeEntry()
            attachments.forEach { (path, file) ->
                archive.putNextEntry(ZipEntry("files/$path"))
                file.inputStream().use { it.copyTo(archive) }
                archive.closeEntry()
            }
        }
    }

    suspend fun restore(source: Uri) = withContext(Dispatchers.IO) {
        val staged = mutableMapOf<String, String>()
        var completed = false
        try {
            val manifest = readArchive(source, staged)
            // Once the archive has been read and staged, the database replacement and the cleanup
            // run to the end even if the caller is cancelled.
            withContext(NonCancellable) {
                val oldPaths = db.withTransaction {
                    // The old paths are read inside the transaction, so they match exactly the
                    // rows that are about to be deleted.
                    val old = snapshot().paths
                    // Bills and deadlines refer to properties by id, so they are cleared before
                    // properties and saved after them.
                    dao.clearBills()
                    dao.clearDeadlines()
                    dao.clearProperties()
                    manifest.properties.forEach { dao.saveProperty(it) }
                    manifest.bills.forEach { bill ->
                        dao.saveBill(bill.copy(attachmentPath = bill.attachmentPath?.let(staged::getValue)))
                    }
                    manifest.deadlines.forEach { deadline ->
                        dao.saveDeadline(deadline.copy(attachmentPath = deadline.attachmentPath?.let(staged::getValue)))
                    }
                    old
                }
                // This is set only after the transaction returns, so the finally block keeps the
                // staged files once they are committed.
                completed = true
                // Attachments of the replaced data that the restored data no longer references
                (oldPaths - staged.values.toSet()).forEach { path ->
                    runCatching { files.resolve(path).delete() }
                }
            }
        } finally {
            // Staged attachments are dropped unless the restored data was committed
            if (!completed) staged.values.forEach { files.resolve(it).delete() }
        }
    }

    /**
     * All three lists are read in one transaction, which keeps them consistent with each other.
     */
    private suspend fun snapshot() = db.withTransaction {
        BackupManifest(
            properties = dao.observeProperties().first(),
            bills = dao.observeBills(null).first(),
            deadlines = dao.observeDeadlines(null).first()
        )
    }
    /**
     * Each staged entry is recorded in the caller's map as it is created, so restore can delete
     * partial work if a later step throws.
     */
    private fun readArchive(source: Uri, staged: MutableMap<String, String>): BackupManifest {
        val stream = resolver.openInputStream(source) ?: throw IOException("Archivio non disponibile.")
        return ZipInputStream(stream.buffered()).use { archive ->
            require(archive.nextEntry?.name == "manifest.json")
            val bytes = ByteArrayOutputStream()
            archive.copyBounded(bytes, MANIFEST_LIMIT)
            val manifest = json.decodeFromString(BackupManifest.serializer(), bytes.toString(Charsets.UTF_8.name()))
            manifest.validate()
            val paths = manifest.paths
            val directory = File(filesDir, "attachments").apply {
                // The second isDirectory check covers mkdirs returning false because the directory
                // already appeared in the meantime.
                require(isDirectory || mkdirs() || isDirectory)
            }
            // One budget is shared by all entries. With a 1 GiB limit, after a 300 MiB attachment
            // the next entry may write at most 724 MiB.
            var remaining = BACKUP_LIMIT
            generateSequence(archive::getNextEntry).forEach { entry ->
                val path = entry.name.removePrefix("files/")
                // Every entry must be a file under "files/" that the manifest names and that has
                // not been seen before, so duplicate entries are rejected.
                require(entry.name.startsWith("files/") && !entry.isDirectory && path in paths && path !in staged)
                // A fresh UUID keeps the original extension, so the stored path
                // "attachments/<uuid>.<ext>" again matches backupPath.
                val name = "${UUID.randomUUID()}.${path.substringAfterLast('.')}"
                val target = File(directory, name)
                // The mapping is recorded before the copy, so a partly written file is still
                // deleted on failure.
                staged[path] = "attachments/$name"
                val written = target.outputStream().use { archive.copyBounded(it, remaining) }
                require(written > 0)
                remaining -= written
                archive.closeEntry()
            }
            // Every path the manifest references must have had an entry in the archive.
            require(staged.keys == paths)
            manifest
        }
    }

    private companion object {
        const val MANIFEST_LIMIT = 8L * 1024 * 1024; const val BACKUP_LIMIT = 1024L * 1024 * 1024
    }
}
