package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.telriRen.gov.np.mail.MailAddr
import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailOutbox
import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.mail.MailThread
import com.telriRen.gov.np.mail.Mailbox
import com.telriRen.gov.np.mail.OutboxItem

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

object MailNav {
    val stack = mutableStateListOf<MailRoute>(MailRoute.List)
    var mailbox: Mailbox? by mutableStateOf(null)   // active folder; survives nav pops
    val snackbar = SnackbarHostState()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main is used because the
     * snackbar and Compose state are touched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Cached thread list per mailbox key, with its paging cursor.
    class ListCache(val threads: List<MailThread>, val cursor: String?)
    val cache = HashMap<String, ListCache>()

    /**
     * Falls back to List if the stack is ever empty, for example between clear and add in reset.
     */
    val top: MailRoute get() = stack.lastOrNull() ?: MailRoute.List

    fun push(r: MailRoute) { stack.add(r) }

    /** Pop one screen if there is anything to pop to. Returns true when it
     *  popped. */
    fun pop(): Boolean =
        if (stack.size > 1) { stack.removeAt(stack.lastIndex); true } else false

    /** Swap the visible screen without growing the stack. */
    fun replaceTop(r: MailRoute) {
        // At the root this pushes instead of replacing, so the root list is never replaced.
        if (stack.size > 1) stack[stack.lastIndex] = r else stack.add(r)
    }

    /**
     * Trims back to the root and then pushes the reader, so the stack is always [root, Reader].
     */
    fun openThread(id: String) { while (stack.size > 1) stack.removeAt(stack.lastIndex); stack.add(MailRoute.Reader(id)) }
    fun compose(seed: ComposeSeed = ComposeSeed()) = push(MailRoute.Compose(seed))

    /** Drop everything back to the root list (clean app state). */
    fun reset() { stack.clear(); stack.add(MailRoute.List); mailbox = null; cache.clear() }

    fun background(block: suspend () -> Unit) { scope.launch { block() } }

    fun toast(text: String) {
        scope.launch {
            // Dismissing first lets the new text show at once. Otherwise showSnackbar would wait
            // behind the current one.
            snackbar.currentSnackbarData?.dismiss()
            snackbar.showSnackbar(text, withDismissAction = true)
        }
    }

    /** Undoable announcement. Replaces any snackbar already showing so rapid
     *  actions never queue up. */
    fun offer(text: String, action: String, onAction: suspend () -> Unit) {
        scope.launch {
            snackbar.currentSnackbarData?.dismiss()
            val r = snackbar.showSnackbar(text, action, duration = SnackbarDuration.Long)
            if (r == SnackbarResult.ActionPerformed) onAction()
        }
    }

    // -- Send feedback: follows the outbox's outcomes for a queued send ------
    // (Sent, Retrying, Failed).

    /** Rebuild a composable draft from an outbox item. [draftId] and [bcc]
     *  override the item's own values; a fresh key is generated for the
     *  new compose. */
    fun seedOf(
        item: OutboxItem,
        draftId: String? = item.draftId,
        bcc: List<MailAddr> = item.draft.bcc,
    ): ComposeSeed = ComposeSeed(
        draft = item.draft.copy(html = "", text = "", bcc = bcc),
        body = item.editorText,
        draftId = draftId,
        quoteHtml = item.quoteHtml,
        quoteText = item.quoteText,
        isReply = item.isReply,
        showCc = item.showCc || bcc.isNotEmpty(),
        key = UUID.randomUUID().toString(),
    )

    /** Take an item back out of the queue and open it for editing. */
    fun editQueued(clientId: String) {
        // If the item has already left the queue, nothing opens.
        val item = MailOutbox.remove(clientId) ?: return
        push(MailRoute.Compose(seedOf(item)))
    }

    fun trackSend(clientId: String, scheduledAt: Long?) {
        scope.launch {
            // The item was just queued under a fresh client id, so every outcome it has is this
            // send's own, even one reported before this coroutine started.
            var seenSeq = 0L
            var retrying = false
            var pending: Job? = null             // "Sending…" notice while waiting for an outcome
            if (!retrying) {
                snackbar.currentSnackbarData?.dismiss()
                // This runs as a child coroutine because showSnackbar suspends until the notice is
                // gone. Running it inline would block the outcome loop.
                pending = launch {
                    snackbar.showSnackbar(
                        if (scheduledAt != null) "Scheduling…" else "Sending…",
                        duration = SnackbarDuration.Indefinite)
                }
            }
            // The loop only ends on Sent, or on a Failed outcome that is not retried.
            while (true) {
                // Passing the last seq already handled keeps the same outcome from being reported
                // twice.
                when (val out = MailOutbox.nextOutcome(clientId, seenSeq)) {
                    is MailOutbox.Outcome.Sent -> {
                        pending?.cancel(); snackbar.currentSnackbarData?.dismiss()
                        sentSnackbar(out, scheduledAt); return@launch
                    }
                    is MailOutbox.Outcome.Failed -> {
                        pending?.cancel(); snackbar.currentSnackbarData?.dismiss()
                        val r = snackbar.showSnackbar("Couldn't send. ${out.message}".trim(),
                            actionLabel = "Retry", withDismissAction = true, duration = SnackbarDuration.Indefinite)
                        // Any result other than the Retry action, including a dismiss, stops
                        // tracking this send.
                        if (r != SnackbarResult.ActionPerformed) return@launch
                        MailOutbox.retry(clientId)
                        // Clearing retrying lets the "Sending…" notice come back for the new
                        // attempt.
                        seenSeq = out.seq; retrying = false
                    }
                    is MailOutbox.Outcome.Retrying -> {
                        // notify once and keep waiting for the next outcome
                        if (!retrying) {
                            retrying = true
                            pending?.cancel()
                            snackbar.currentSnackbarData?.dismiss()
                            // This also runs as a child so the loop keeps waiting for Sent or
                            // Failed while the notice shows. A tap on Retry here does not end
                            // tracking.
                            launch {
                                val r = snackbar.showSnackbar("Couldn't send yet. Will keep trying.",
                                    actionLabel = "Retry", duration = SnackbarDuration.Long)
                                if (r == SnackbarResult.ActionPerformed) MailOutbox.retry(clientId)
                            }
                        }
                        seenSeq = out.seq
                    }
                }
                // the seq moved on; re-arm the pending notice unless already retrying
                if (retrying) pending = null else {
                    snackbar.currentSnackbarData?.dismiss()
                    pending = launch {
                        snackbar.showSnackbar(
                            if (scheduledAt != null) "Scheduling…" else "Sending…",
                            duration = SnackbarDuration.Indefinite)
                    }
                }
            }
        }
    }

    private suspend fun sentSnackbar(out: MailOutbox.Outcome.Sent, scheduledAt: Long?) {
        val res = out.res
        // A scheduled send always gets a fixed 8000 ms Undo window. Otherwise the window is the
        // time left until releaseMs, e.g. releaseMs 5000 ms ahead gives msUntil 5000.
        val msUntil = if (scheduledAt != null) 8000L else res.releaseMs - System.currentTimeMillis()
        // Cancellable window gone (won it, or near zero): no Undo to offer
        if (res.outboxId.isEmpty() || res.status == "sent" || msUntil < 1500) {
            snackbar.showSnackbar(
                if (scheduledAt != null) "Send scheduled for ${fullTime(scheduledAt)}" else "Sent")
            return
        }
        val msg = when {
            scheduledAt != null -> "Scheduled for ${fullTime(scheduledAt)}"
            else -> "Sent"
        }
        // Example: a release 45 s ahead gives a hold of 30000 ms. If the hold ends without a tap,
        // the message is left to go out.
        val hold = msUntil.coerceAtMost(30_000L)    // cap: dismiss-on-timeout == send
        // On timeout this returns null and cancels the snackbar wait, so the check below treats it
        // the same as a dismiss.
        val undone = withTimeoutOrNull(hold) {
            snackbar.showSnackbar(msg, "Undo",
                duration = SnackbarDuration.Indefinite)
        }
        if (undone != SnackbarResult.ActionPerformed) {
            snackbar.currentSnackbarData?.dismiss(); return
        }
        try {
            val canceled = MailApi.cancelSend(res.outboxId)
            val item = out.item
            // a blank draft id from the server counts as none
            val draftId = canceled.draftId?.takeIf { it.isNotBlank() }
            // fall back to the queued draft's Bcc when the server returned none
            val bcc = canceled.bcc.ifEmpty { out.item.draft.bcc }
            push(MailRoute.Compose(seedOf(item, draftId, bcc)))
            MailRepo.bumpLocal()      // refresh the local list
            snackbar.showSnackbar(
                if (scheduledAt != null) "Scheduled send cancelled" else "Sending undone")
        } catch (e: Throwable) {
            // undo failed: show the reason
            snackbar.showSnackbar(e.message ?: "Couldn't undo.")
        }
    }
}
