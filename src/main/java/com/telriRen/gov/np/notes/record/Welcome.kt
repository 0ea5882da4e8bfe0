/*
 * Speaks a one-time welcome through text-to-speech, then reports completion on the main thread.
 * speak builds an engine whose init callback picks a language, attaches a progress listener and
 * queues the utterance. Every success, error or failure path, plus a 15-second timer, ends in one
 * local done(). done() checks a flag on the main thread, so onDone runs at most once per call, and
 * the engine is released first.
 */
package com.telriRen.gov.np.notes.record

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/** Spoken welcome disclaimer using text-to-speech. */
internal object Welcome {
    const val NE = "नमस्ते, म तपाईंको डिजिनेपाल नोट टेकर हुँ। म आवाज चिनेर नोट लिनेछु, र यो बैठक रेकर्ड भइरहेको छ।"
    const val EN = "Hi, I'm your DigiNepal note taker. I'll be taking notes by recognising voices, and this meeting is being recorded."

    private var tts: TextToSpeech? = null

    /** Speak the welcome in [primary] (Nepali when it's "ne" + available, else English), then call [onDone].
     *  A timeout guarantees [onDone] fires even if TTS never initializes. */
    fun speak(ctx: Context, primary: String, onDone: () -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        var finished = false
        fun done() = handler.post { if (!finished) { finished = true; stop(); onDone() } }
        handler.postDelayed({ done() }, 15_000) // safety net

        tts = TextToSpeech(ctx.applicationContext) { status ->
            val engine = tts
            // The engine is read back from the field, so if it is unset or already stopped, this
            // finishes without speaking.
            if (status != TextToSpeech.SUCCESS || engine == null) { done(); return@TextToSpeech }
            // Prefer an on-device Nepali voice; otherwise fall back to English.
            val ne = Locale("ne", "NP")
            val neDefault = primary == "ne" &&
                engine.isLanguageAvailable(ne) >= TextToSpeech.LANG_AVAILABLE &&
                (engine.voices?.any {
                    it.locale.language == "ne" && !it.isNetworkConnectionRequired
                } != false)
            val text = if (neDefault) NE else EN
            engine.language = if (neDefault) ne else Locale.US
            engine.setSpeechRate(0.95f)
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onDone(utteranceId: String?) { done() }
                @Deprecated("Deprecated in Java") override fun onError(utteranceId: String?) { done() }
                override fun onError(utteranceId: String?, errorCode: Int) { done() }
                override fun onStart(utteranceId: String?) {}
            })
            // If queueing fails, finish now rather than waiting for the timeout.
            if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle(), "welcome") != TextToSpeech.SUCCESS) done()
        }
    }

    fun stop() {
        runCatching { tts?.stop(); tts?.shutdown() }
        tts = null
    }
}
