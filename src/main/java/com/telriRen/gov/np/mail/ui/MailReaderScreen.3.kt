/*
 * Shows one mail conversation. It loads the thread detail for threadId from the repository and
 * shows a spinner until it arrives, then lists each message as an expandable card, with a reply
 * bar for the newest message. Star and spam actions update the in-memory thread state first and
 * publish the affected uid on the row bus. They then either run the repository call in a coroutine
 * or queue an undoable pending action. Reply, reply-all and forward build a ComposeSeed and
 * navigate to the compose screen. A failed load is retried by bumping reloadTick, which restarts
 * the load effect.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.mail.MailDraft
import com.telriRen.gov.np.mail.MailHtml
import com.telriRen.gov.np.mail.MailMessage
import com.telriRen.gov.np.mail.MailSubject
import com.telriRen.gov.np.mail.MailThreadDetail
import com.telriRen.gov.np.ui.theme.paper
import kotlinx.coroutines.launch

@Composable
fun MailReaderScreen(
    slot: MailSlot,
    threadId: String,
    nav: MailNav,
) {
    val ctx = LocalContext.current
    // The repository is remembered without a key, so one instance lives for as long as this
    // composable stays in composition, and it is given the application context rather than the
    // screen's context.
    val repo = remember { MailRepository(ctx.applicationContext) }
    val rowBus = LocalMailRowBus.current
    val scope = rememberCoroutineScope()

    // Keyed on threadId, so opening a different thread resets this to null and the spinner shows
    // until the new load completes.
    val threadState = remember(threadId) { mutableStateOf<MailThreadDetail?>(null) }
    val snack = remember { SnackbarHostState() }
    // Also keyed on threadId; bumping it is the only way to re-run the load for the same thread.
    val reloadTick = remember(threadId) { mutableStateOf(0) }
    // showSnackbar suspends until the snackbar is dismissed or its action is tapped; only the
    // Retry action bumps the tick, which cancels and relaunches this effect.
    LaunchedEffect(threadId, reloadTick.value) {
        // A failed load keeps the spinner and offers a retry through the snackbar.
        runCatching { repo.getThread(threadId) }
            .onSuccess { threadState.value = it }
            .onFailure {
                if (snack.showSnackbar("Couldn't load conversation", actionLabel = "Retry") == SnackbarResult.ActionPerformed) reloadTick.value++
            }
    }

    // Swaps in the thread's current copy of the message with the same id when that copy has a
    // positive uid; otherwise returns m unchanged. Example: a card holding a copy with uid 0 while
    // the thread holds uid 42 for that id yields the uid-42 copy.
    fun rowOf(m: MailMessage): MailMessage =
        threadState.value?.messages?.firstOrNull { it.id == m.id }?.takeIf { it.uid > 0 } ?: m

    /** Optimistic UI patch for a body-level action (mutates the in-memory replica and
     *  reconciles the visible list row from it). */
    fun patchBody(block: MailMessage.() -> Unit) {
        // Before the thread has loaded there is nothing to patch.
        val detail = threadState.value ?: return
        // A fresh list and detail copy are needed for the state write to trigger recomposition,
        // but apply mutates each message object in place, so the objects in the previous detail
        // change as well; messages with dbId 0 are skipped.
        threadState.value = detail.copy(messages = detail.messages.map {
            if (it.dbId != 0L) it.apply(block) else it
        })
        // Publishes only one uid: that of the last message with a nonzero dbId, and only if it is
        // positive.
        detail.messages.lastOrNull { it.dbId != 0L }?.uid?.takeIf { it > 0 }?.let(rowBus::publish)
    }

    fun markReadFromReader() {
        val detail = threadState.value ?: return
        val ids = detail.messages.filter { !it.isRead && it.dbId != 0L }
        if (ids.isEmpty()) return
        patchBody { isRead = true }
        scope.launch {
            ids.forEach {
                runCatching { repo.markRead(slot, it, true) }
                if (it.uid > 0) rowBus.publish(it.uid)
            }
        }
    }
    // The in-memory flag changes only on the message whose id matches and whose dbId is nonzero.
    // The repository call is launched even when no thread is loaded, and runCatching drops any
    // failure.
    fun setFlaggedFromReader(latest: MailMessage, flagged: Boolean) {
        threadState.value?.let { detail ->
            threadState.value = detail.copy(messages = detail.messages.map {
                if (it.id == latest.id && it.dbId != 0L) it.apply { isFlagged = flagged } else it
            })
            detail.messages.lastOrNull { it.dbId != 0L }?.uid?.takeIf { it > 0 }?.let(rowBus::publish)
        }
        scope.launch { runCatching { repo.setStar(slot, rowOf(latest), flagged) } }
    }
    fun spamFromReader(latest: MailMessage) {
        // Refresh the visible list row, close the reader, then queue the undoable move to Spam.
        latest.uid.takeIf { it > 0 }?.let(rowBus::publish)
        nav.closeDetail()
        // execute and undo call rowOf when they run, not when queued, so they read whichever
        // thread copy is current at that moment.
        PendingQueue.add(
            PendingAction(
                label = "Moved to Spam",
                undoable = true,
                execute = { repo.spam(slot, rowOf(latest)) },
                undo = { repo.unspam(slot, rowOf(latest)) },
            )
        )
    }
    // Reply/Forward open the Compose screen pre-seeded with the quoted message.
    fun reply(latest: MailMessage) { nav.compose(ComposeSeed(self = slot, draft = MailSubject.reply(latest), quoteHtml = MailHtml.replyHtml(latest), signatureText = signatureBody(false), quoteText = MailHtml.replyText(latest))) }
    // Same as reply except that the slot's own address is passed to the subject/recipient builder
    // alongside the message.
    fun replyAll(latest: MailMessage) { nav.compose(ComposeSeed(self = slot, draft = MailSubject.replyAll(latest, slot.email), quoteHtml = MailHtml.replyHtml(latest), signatureText = signatureBody(false), quoteText = MailHtml.replyText(latest))) }
    // Forwarding carries only the non-inline attachments along.
    fun forward(message: MailMessage) { MailNav.compose(ComposeSeed(draft = MailDraft(subject = MailSubject.forward(message.subject, threadState.value?.subject), attachments = message.attachments.filter { !it.inline }.map { it.copy(downloading = false) }, refId = message.id), signatureText = signatureBody(false), quoteHtml = MailHtml.forwardHtml(message), quoteText = MailHtml.forwardText(message))) }

    /**
     * Reply-all only adds value when more than one to/cc recipient remains
     * once our own address is excluded.
     */
    fun replyAllUseful(self: String, m: MailMessage): Boolean =
        (m.to + m.cc).filter { !it.email.equals(self, true) }.size > 1

    // A snapshot for this composition; null means the thread is still loading.
    val detail = threadState.value
    // Each message starts collapsed except the latest (newest is last) and the
    // highlighted one, if a highlight id was handed over.
    val maxDbId = detail?.messages?.maxOfOrNull { it.dbId } ?: 0L
    // Read from nav on each composition; the effect below zeroes the nav field once the thread has
    // loaded.
    val highlightDbId = nav.readerHighlightId
    // The map is rebuilt, discarding any user toggles, whenever the message count, the largest
    // dbId or the highlight id changes. Example: dbIds 5, 7 and 9 with highlight 7 give {5: false,
    // 7: true, 9: true}.
    val expanded = remember(detail?.messages?.size, maxDbId, highlightDbId) {
        mutableStateMapOf<Long, Boolean>().apply {
            detail?.messages?.forEach {
                this[it.dbId] = it.dbId == maxDbId || it.dbId == highlightDbId
            }
        }
    }
    // Hand the highlight id over once, then clear the nav field so it doesn't
    // carry into a later, unrelated open.
    LaunchedEffect(detail?.dbId) {
        // Skipping while the thread is null keeps the highlight id from being cleared before the
        // thread it refers to has arrived.
        if (detail == null) return@LaunchedEffect
        // The highlight id is copied into the shared cache before the nav field is reset, so it is
        // not lost.
        MailThreadDetailCache.highlightedMessageId = nav.readerHighlightId
        nav.readerHighlightId = 0L
    }
    // The bottom reply bar appears only once the thread has at least one message, and it always
    // targets the last one.
    Scaffold(
        containerColor = paper().bg,
        snackbarHost = { SnackbarHost(snack) },
        bottomBar = {
            detail?.messages?.lastOrNull()?.let { latest ->
                ReplyBar(
                    onReply = { reply(latest) },
                    onReplyAll = { replyAll(latest) },
                    onForward = { forward(latest) },
                )
            }
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            MailTopBar(
                onBack = { nav.closeDetail() },
                onSettings = { nav.go(MailScreen.Settings) },
                onBell = { scope.launch { snack.showSnackbar("No new notifications") } },
            )
            // return@Column ends the column's content early, so the list below is never composed
            // while loading.
            if (detail == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp, color = Color(0xFF1976D2))
                }
                return@Column
            }
            LazyColumn(Modifier.fillMaxSize()) {
                item { ThreadHeader(detail, slot.email) }
                // LazyColumn keys must be distinct, so each message in a thread needs its own
                // dbId; keying by dbId keeps per-item state attached to the right message as the
                // list changes.
                itemsIndexed(detail.messages, key = { _, m -> m.dbId }) { idx, m ->
                    val isLatest = idx == detail.messages.size - 1
                    Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                        // For a dbId missing from the map, the expanded state falls back to
                        // isLatest, and onToggle uses the same fallback, so the first tap inverts
                        // what is shown. Both the download and the tap-on-attachment callbacks
                        // open the attachment's data as bytes, stamped with downloadedAt or else
                        // the current time.
                        MailMessageCard(
                            message = m,
                            expanded = expanded[m.dbId] ?: isLatest,
                            selfEmail = slot.email,
                            onToggle = { expanded[m.dbId] = !(expanded[m.dbId] ?: isLatest) },
                            onStar = { setFlaggedFromReader(m, !m.isFlagged) },
                            onSpam = { spamFromReader(m) },
                            onReply = { reply(m) },
                            onReplyAll = { replyAll(m) },
                            onForward = { forward(m) },
                            onDownload = { a ->
                                nav.open(PDFItem(a.name, a.mime, a.data.encodeToByteArray(), a.downloadedAt ?: DatesKtx.nowString()))
                            },
                            onTapAttachment = { a ->
                                nav.open(PDFItem(a.name, a.mime, a.data.encodeToByteArray(), a.downloadedAt ?: DatesKtx.nowString()))
                            },
                            onImageTap = { src -> nav.open(MailImage(src)) },
                        )
                    }
                }
                // Adds 24dp of empty space after the last message card.
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}
