/**
 * Stand-in of ML Kit's Devanagari text-recognition options (com.google.mlkit:text-recognition-devanagari
 * is not served here): options naming the Latin-and-Devanagari script for TextRecognition.getClient.
 */
package com.google.mlkit.vision.text.devanagari

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.util.concurrent.Executor

class DevanagariTextRecognizerOptions private constructor(private val executor: Executor?) : TextRecognizerOptionsInterface {
    override fun getLoggingEventId(): Int = 0
    override fun getLoggingLanguageOption(): Int = TextRecognizerOptionsInterface.LATIN_AND_DEVANAGARI
    override fun getConfigLabel(): String = "devanagari"
    override fun getLanguageHint(): String = "hi"
    override fun getLoggingLibraryName(): String = "text-recognition-devanagari"
    override fun getLoggingLibraryNameForOptionalModule(): String = "play-services-mlkit-text-recognition-devanagari"
    override fun getModuleId(): String = "com.google.android.gms.vision.ocr.devanagari"
    override fun getExecutor(): Executor? = executor
    override fun getIsThickClient(): Boolean = true

    class Builder {
        private var executor: Executor? = null
        fun setExecutor(executor: Executor): Builder { this.executor = executor; return this }
        fun build(): DevanagariTextRecognizerOptions = DevanagariTextRecognizerOptions(executor)
    }
}
