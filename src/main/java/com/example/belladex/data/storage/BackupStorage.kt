package com.example.belladex.data.storage

import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.json.Json
import kotlin.text.Regex

private const val MAX_ATTACHMENTS = 1073741824L
private const val MAX_METADATA = 8388608L

internal val json = Json { encodeDefaults = true }
internal val backupPath = Regex("(?:attachments/)?[0-9a-f-]{36}\\.[a-zA-Z0-9]+")

/**
 * Checks the running total before writing each chunk, so output never exceeds limit; earlier
 * chunks stay written when it throws.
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
