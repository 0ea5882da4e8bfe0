package com.telriRen.gov.np.scan

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * On-device OCR.
 *
 * Runs both the Devanagari and the Latin recogniser on each page and merges their
 * lines, dropping blank and duplicate ones.
 */
object Ocr {

    private val devanagari = TextRecognition.getClient(DevanagariTextRecognizerOptions.Builder().build())
    private val latin = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    suspend fun recognise(context: Context, uri: Uri): PageText {
        val image = InputImage.fromFilePath(context, uri)
        // A failed recogniser yields an empty list, so the other one's lines still come through;
        // if both fail, the page is empty.
        val deva = await(image, devanagari)
        val lat = await(image, latin)
        // Devanagari lines come first, and distinct keeps the first copy, so a line both
        // recognisers read identically appears once, in Devanagari order.
        val lines = (deva + lat).filter { it.isNotBlank() }.distinct()
        return PageText(raw = lines.joinToString("\n"), lines = lines)
    }

    /**
     * Pages run one at a time, so the results keep the order of uris.
     */
    suspend fun recognise(context: Context, uris: List<Uri>): List<PageText> =
        uris.map { recognise(context, it) }

    /** Resolves to the recognised lines, or an empty list if recognition fails. */
    private suspend fun await(
        image: InputImage,
        recogniser: TextRecognizer,
    ): List<String> = suspendCancellableCoroutine { cont ->
        recogniser.process(image)
            .addOnSuccessListener { text ->
                cont.resume(text.textBlocks.flatMap { block -> block.lines.map { it.text } })
            }
            .addOnFailureListener { cont.resume(emptyList()) }
    }
}
