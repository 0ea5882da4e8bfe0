/**
 * Stand-in of ML Kit's TextRecognition for the tests and the start command (a TEST source root: it
 * shadows the served class, whose recognisers need the on-device native engine, and no OCR engine
 * that runs on the JVM is served): its recognisers read [TextRecognition.printedPage], the text
 * printed on the page in front of the camera, each in its own script (the Devanagari recogniser
 * every line, the Latin one the lines without Devanagari letters).
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import java.nio.ByteBuffer

object TextRecognition {
    /** The text printed on the page being read; null when the page is blank. */
    @Volatile @JvmStatic var printedPage: String? = null

    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer =
        PageReader(options.loggingLanguageOption == TextRecognizerOptionsInterface.LATIN_AND_DEVANAGARI)

    private class PageReader(private val devanagari: Boolean) : TextRecognizer {
        private fun read(): Task<Text> {
            val lines = printedPage.orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }
                .filter { devanagari || it.none { c -> c in '\u0900'..'\u097F' } }
            val box = Rect()
            val textLines = lines.map { Text.Line(it, box, emptyList<Any>(), "", Matrix(), emptyList<Any>(), 0f, 1f) }
            val block = Text.TextBlock(lines.joinToString("\n"), box, emptyList<Any>(), "", Matrix(), textLines)
            return Tasks.forResult(Text(block.text, if (lines.isEmpty()) emptyList() else listOf(block)))
        }

        override fun process(image: InputImage): Task<Text> = read()
        override fun process(image: MlImage): Task<Text> = read()
        override fun process(bitmap: Bitmap, rotation: Int): Task<Text> = read()
        override fun process(image: Image, rotation: Int): Task<Text> = read()
        override fun process(image: Image, rotation: Int, matrix: Matrix): Task<Text> = read()
        override fun process(buffer: ByteBuffer, width: Int, height: Int, rotation: Int, format: Int): Task<Text> = read()
        override fun getDetectorType(): Int = Detector.TYPE_TEXT_RECOGNITION
        override fun getOptionalFeatures(): Array<Feature> = emptyArray()
        override fun close() {}
    }
}
