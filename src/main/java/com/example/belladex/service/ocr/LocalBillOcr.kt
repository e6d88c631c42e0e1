/*
 * Turns a bill referenced by a content Uri into a parsed draft by running on-device ML Kit Latin
 * text recognition and passing the recognized text to BillParser. read chooses the path by MIME
 * type: a PDF is copied to a cache file, rendered page by page to bitmaps and recognized one
 * bitmap at a time, while other content is loaded directly as an image. The private Task extension
 * suspends until each recognition completes. One recognizer is created per read call and closed
 * when that call ends, so recognizePdf runs only while it is open.
 */
package com.example.belladex.service.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.example.belladex.domain.parser.BillParser
import com.example.belladex.domain.parser.ParsedBillDraft
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalBillOcr(private val context: Context) {
    suspend fun read(uri: Uri): ParsedBillDraft = withContext(Dispatchers.IO) {
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        try {
            val mimeType = context.contentResolver.getType(uri)
            // Only an exact "application/pdf" type takes the PDF path; a null type from the
            // resolver falls through to the image path.
            val text = if (mimeType == "application/pdf") {
                recognizePdf(recognizer, uri)
            } else {
                val image = InputImage.fromFilePath(context, uri)
                recognizer.process(image).result().text
            }
            BillParser.parse(text)
        } finally {
            // Closing in finally releases the recognizer even when loading, recognition or parsing
            // throws.
            recognizer.close()
        }
    }

    // Copies the PDF to a temporary file, renders at most the first 5 pages and recognizes each one.
    private suspend fun recognizePdf(
        recognizer: TextRecognizer,
        uri: Uri
    ): String {
        val temporaryFile = File.createTempFile("ocr-", ".pdf", context.cacheDir)
        try {
            (context.contentResolver.openInputStream(uri)
                ?: throw IOException("PDF non disponibile.")).use { input ->
                temporaryFile.outputStream().use { output -> input.copyTo(output) }
            }
            val descriptor = ParcelFileDescriptor.open(
                temporaryFile,
                ParcelFileDescriptor.MODE_READ_ONLY
            )
            // The renderer takes ownership of the descriptor; close it only if the renderer can't be created.
            val pdfRenderer = try {
                PdfRenderer(descriptor)
            } catch (e: Exception) {
                descriptor.close()
                throw e
            }
            return pdfRenderer.use { renderer ->
                val content = StringBuilder()
                val pageCount = renderer.pageCount.coerceAtMost(5)
                for (index in 0 until pageCount) {
                    renderer.openPage(index).use { page ->
                        // Scale so the longer side is 1800 px.
                        val scale = 1800.0 / maxOf(page.width, page.height)
                        // A 612×792 page gives a scale of about 2.27 and a bitmap of about
                        // 1390×1800; each side is clamped to at least 1 px.
                        val bitmap = Bitmap.createBitmap(
                            (page.width * scale).toInt().coerceAtLeast(1),
                            (page.height * scale).toInt().coerceAtLeast(1),
                            Bitmap.Config.ARGB_8888
                        )
                        try {
                            // The page is drawn over a white fill, so areas the PDF leaves
                            // unpainted are white rather than transparent.
                            bitmap.eraseColor(android.graphics.Color.WHITE)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            content.append(recognizer.process(InputImage.fromBitmap(bitmap, 0)).result().text)
                                .append('\n')
                        } finally {
                            // Recycling after each page means only one page bitmap is held at a
                            // time.
                            bitmap.recycle()
                        }
                    }
                }
                content.toString()
            }
        } finally {
            // Runs on success and failure alike, so the copied PDF never stays in the cache.
            temporaryFile.delete()
        }
    }
}

/**
 * Resumes with the task's result once it completes; a failed task that reports no exception is
 * turned into an IOException.
 */
private suspend fun <T> Task<T>.result(): T =
    suspendCoroutine { continuation ->
        addOnCompleteListener { task ->
            if (task.isSuccessful) continuation.resume(task.result)
            else continuation.resumeWithException(task.exception ?: IOException("Lettura del documento interrotta."))
        }
    }
