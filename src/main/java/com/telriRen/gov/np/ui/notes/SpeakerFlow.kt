package com.telriRen.gov.np.ui.notes

import com.telriRen.gov.np.notes.record.RecorderState
import com.telriRen.gov.np.notes.record.RecordingsApi
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The tap-to-identify flow, kept OUT of the composables.
 *
 * The state machine runs on a long-lived, app-scoped coroutine and the UI only
 * renders it, so leaving the screen does not cancel the job.
 *
 * Ownership: the note owns the recording. This object never deletes a note or
 * its audio; it only lends the file to the server and reads segments back. The
 * server-side copy is the only thing it deletes.
 */
object SpeakerFlow {

    sealed class Phase {
        data object Idle : Phase()
        data class Uploading(val progress: Float) : Phase()
        data class Processing(val stage: String?, val progress: Int, val queue: Int) : Phase()
        data class Ready(val result: RecordingsApi.Result) : Phase()
        data class Failed(val message: String) : Phase()
    }

    /**
     * SupervisorJob keeps one failed launch, such as a throwing delete, from cancelling the scope
     * and every later launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    val phase = MutableStateFlow<Phase>(Phase.Idle)

    /** The sheet stays closed until the user actually taps. */
    val visible = MutableStateFlow(false)

    /** Retranscribes the server still allows for this recording (0 once its audio is gone). */
    val retranscribesLeft = MutableStateFlow(0)

    /**
     * Why the last retranscribe failed — which keeps its own channel rather than
     * tearing the transcript away from under the user, so the previous result
     * stays on screen while this is shown.
     */
    val retranscribeError = MutableStateFlow<String?>(null)

    @Volatile
    var noteId: String? = null
    @Volatile
    private var recId: String? = null
    @Volatile
    var audio: File? = null

    /**
     * Whether the server is reachable. Null until checked; only a known `false`
     * counts as unavailable.
     */
    @Volatile
    private var serverAvailable: Boolean? = null

    /**
     * An unchecked server counts as available; only a completed check that failed or threw hides
     * the flow.
     */
    fun available(): Boolean = serverAvailable != false

    suspend fun refreshAvailability() {
        serverAvailable = runCatching { RecordingsApi.available() }.getOrDefault(false)
    }

    /** Recording files per note, so one note's file is never handed to another. */
    private val audioByNote = HashMap<String, File>()

    /** Registers a note's recording file, if it exists. */
    fun rememberAudio(id: String, f: File?) {
        // A missing file is not registered, and any earlier entry for the note stays.
        if (f != null && f.exists()) audioByNote[id] = f
    }

    /** The file for [id], or null if none is known or it no longer exists. */
    fun audioFor(id: String): File? = audioByNote[id]?.takeIf { it.exists() }

    /** Upload + kick off the pipeline. */
    fun start(
        noteId: String,
        file: File? = audioFor(noteId),
        durationMs: Long = RecorderState.elapsedMs.value,
        primary: String = RecorderState.primary,
        expect: Set<String> = RecorderState.expect,
    ) {
        // The sheet opens anyway so the user sees why nothing happened.
        if (file == null || !file.exists()) {
            phase.value = Phase.Failed("The recording audio isn't on this phone any more")
            visible.value = true
            return
        }
        // Adopt THIS note's identity, then cancel any previous job before launching.
        this.noteId = noteId
        audio = file
        visible.value = true
        job?.cancel()
        recId?.let { id -> scope.launch { runCatching { RecordingsApi.delete(id) } } }
        recId = null
        job = scope.launch {
            try {
                phase.value = Phase.Uploading(0f)
                val id = RecordingsApi.upload(file, durationMs) {
                    phase.value = Phase.Uploading(it)
                }
                // Recorded as soon as the upload returns, so a later failure or cancel can delete
                // the server copy.
                recId = id
                RecordingsApi.complete(
                    id,
                    primary,
                    expect + primary,   // the primary language is always among the expected ones
                    null,
                )
                pollUntilReady(id)
            } catch (t: Throwable) {
                // A cancelled job, replaced by a newer start or ended by cancel(), must not
                // overwrite the phase with Failed, so cancellation is rethrown.
                if (t is CancellationException) throw t
                phase.value = Phase.Failed(t.message ?: "Couldn't identify speakers")
                recId?.let { runCatching { RecordingsApi.delete(it) } }
            }
        }
    }

    /** Re-transcribe the server's copy with a different primary language and language set. */
    fun retranscribe(primary: String, languages: Set<String>) {
        val id = recId ?: return
        // Snapshot the Ready result NOW, before anything mutates the phase.
        val prev = (phase.value as? Phase.Ready)?.result
        job?.cancel()
        job = scope.launch {
            try {
                RecordingsApi.retranscribe(id, primary, languages)
                pollUntilReady(id)
            } catch (t: Throwable) {
                // Rethrown so a superseded retranscribe leaves the newer job's phase alone.
                if (t is CancellationException) throw t
                if (prev != null) {
                    // Still the old result — point at what went wrong, keep reading.
                    phase.value = Phase.Ready(prev)
                    retranscribeError.value = t.message
                } else {
                    phase.value = Phase.Failed(t.message ?: "Couldn't re-transcribe")
                }
            }
        }
    }

    private suspend fun pollUntilReady(id: String) {
        while (true) {
            val s = RecordingsApi.status(id)
            // Once the server has dropped the audio, no retranscribe is possible, whatever count
            // it reports.
            retranscribesLeft.value = if (s.audioRetained) s.retranscribesLeft else 0
            when (s.status) {
                "ready" -> {
                    phase.value = Phase.Ready(RecordingsApi.result(id)); return
                }
                "failed" -> throw RecordingsApi.Fail(s.error ?: "Processing failed")
                "expired", "deleted" -> throw RecordingsApi.Fail("The server copy expired")
                else -> {
                    phase.value = Phase.Processing(s.stage, s.progress, s.queuePosition)
                    // Polls every 4 s; cancelling the job stops the loop at this delay or at the
                    // next network call.
                    delay(4_000)
                }
            }
        }
    }

    /** Cancel / close without keeping anything. The recording and text are untouched. */
    fun cancel() {
        job?.cancel()
        // The delete gets its own launch because the job was just cancelled; the id is captured
        // before recId is cleared.
        recId?.let { id -> scope.launch { runCatching { RecordingsApi.delete(id) } } }
        recId = null
        phase.value = Phase.Idle
        visible.value = false
    }

    /** The transcript has been accepted onto the note: the server copy is no longer needed. */
    fun finish() {
        // recId is captured and cleared first, so the delete loop only ever targets this
        // recording.
        val id = recId
        recId = null
        scope.launch {
            // Best-effort immediate delete, tried up to three times.
            if (id != null) for (attempt in 0 until 3) {
                // At most three attempts with 5 s between them; after the third failure the copy
                // is left to the server.
                if (runCatching { RecordingsApi.delete(id) }.getOrDefault(false)) break
                delay(5_000)
            }
        }
        phase.value = Phase.Idle
        visible.value = false
    }
}
