/*
 * Wraps the ML Kit document scanner in three steps: start fetches the scanner's IntentSender, the
 * caller launches it, and the caller passes the activity result to parse, which turns it into a
 * ScanResult. Every call shares one options object, built when the object is first used.
 */
package com.telriRen.gov.np.scan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import androidx.activity.result.IntentSenderRequest
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions.RESULT_FORMAT_JPEG
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions.RESULT_FORMAT_PDF
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions.SCANNER_MODE_FULL
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

object DocumentScanner {

    /**
     * Full scanner mode with gallery import, up to 20 pages, asking for both JPEG page images and
     * one PDF, so parse can fill every ScanResult field.
     */
    private val options = GmsDocumentScannerOptions.Builder()
        .setScannerMode(SCANNER_MODE_FULL)
        .setGalleryImportAllowed(true)
        .setPageLimit(20)
        .setResultFormats(RESULT_FORMAT_JPEG, RESULT_FORMAT_PDF)
        .build()

    /**
     * Suspends until the Play services task finishes. Success resumes with the sender, and failure
     * throws the task's error in the calling coroutine.
     */
    suspend fun start(context: Context, launch: (IntentSenderRequest) -> Unit): IntentSender =
        suspendCancellableCoroutine { cont ->
            val client = GmsDocumentScanning.getClient(options)
            // The context must be an Activity. Any other Context makes this cast throw
            // ClassCastException.
            client.getStartScanIntent(context as Activity)
                .addOnSuccessListener { sender -> cont.resume(sender) }
                .addOnFailureListener { err -> cont.resumeWithException(err) }
        }

    /**
     * Returns null on cancel or any code other than RESULT_OK, and when the intent holds no
     * scanning result. Otherwise page URIs keep the scanner's order.
     */
    fun parse(resultCode: Int, data: Intent?): ScanResult? {
        if (resultCode != Activity.RESULT_OK) return null
        val scan = GmsDocumentScanningResult.fromActivityResultIntent(data) ?: return null
        // pdfPageCount comes only from the PDF, so it is 0 when no PDF was returned.
        return ScanResult(
            pages = scan.pages.orEmpty().map { it.imageUri },
            pdfUri = scan.pdf?.uri,
            pdfPageCount = scan.pdf?.pageCount ?: 0,
        )
    }
}
