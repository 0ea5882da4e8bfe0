package com.telriRen.gov.np.workspace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.telriRen.gov.np.core.nl

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Auto-saving edit state for one document. */
internal class DocSaver(val docId: String, initial: WsDoc) {
    var title by mutableStateOf(initial.title)
    // A missing or empty block list starts as one empty paragraph.
    var blocks by mutableStateOf(initial.blocks?.takeIf { it.isNotEmpty() } ?: listOf(Block.Paragraph(blockId(), "")))
    var state by mutableStateOf(SaveState.Saved)
    var error by mutableStateOf<String?>(null)
    var flash by mutableStateOf<String?>(null)   // non-error notice, e.g. conflict
    var version: Long = initial.version
    private val mutex = Mutex()
    var dirty = false
    private var timer: Job? = null

    /** Marks the document dirty and debounces the actual network save. */
    fun touch(scope: CoroutineScope) {
        dirty = true
        state = SaveState.Dirty
        // Restarting the timer debounces edits. If typing comes every 500 ms, nothing saves until
        // a 700 ms pause.
        timer?.cancel()
        // Runs on saveScope rather than the given scope, so the save is not tied to the caller.
        timer = saveScope.launch { delay(700); saveScope.launch { flush() } }
    }

    /** Saves immediately if there are unsaved edits. */
    fun flushNow() {
        // Cancelling the pending debounce keeps these edits from being saved a second time when
        // the timer would have fired.
        timer?.cancel()
        if (dirty) saveScope.launch { flush() }
    }

    /**
     * The mutex runs saves one at a time, so each request sends the version returned by the
     * previous save.
     */
    suspend fun flush() = mutex.withLock {
        if (!dirty) return@withLock
        // dirty is cleared before the request, so edits made while it is in flight set it again
        // and are caught below.
        dirty = false; state = SaveState.Saving
        val name = title.trim().ifEmpty { "Untitled" }
        // This snapshot keeps later edits out of this request.
        val current = blocks
        try {
            val d = WorkspaceApi.updateDoc(docId, name, current, addonsOf(current), version)
            version = d.version
            state = if (dirty) SaveState.Dirty else SaveState.Saved
            error = null
        } catch (e: VersionConflict) {
            // The doc changed elsewhere - load the server's copy and tell the user.
            version = e.doc.version
            title = e.doc.title
            blocks = e.doc.blocks?.takeIf { it.isNotEmpty() } ?: listOf(Block.Paragraph(blockId(), ""))
            // Unsaved local edits are dropped in favour of the server copy.
            dirty = false; state = SaveState.Conflict
            flash = nl("This document changed on another device. Showing the latest version.",
                "यो कागजात अर्को उपकरणमा परिवर्तन भयो। पछिल्लो संस्करण देखाइँदैछ।")
        } catch (e: CancellationException) {
            dirty = true; state = SaveState.Dirty   // cancelled mid-flight - stay retryable
            // Rethrown so that cancellation still propagates.
            throw e
        } catch (e: Exception) {
            dirty = true; state = SaveState.Error
            error = wsErrorText(e, nl("Could not save.", "सुरक्षित गर्न सकिएन।"))
        }
    }
}
