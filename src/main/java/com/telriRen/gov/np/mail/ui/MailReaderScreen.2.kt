package com.telriRen.gov.np.mail.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telriRen.gov.np.mail.ImageMode
import com.telriRen.gov.np.mail.MailAddr
import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailDraft
import com.telriRen.gov.np.mail.MailHtml
import com.telriRen.gov.np.mail.MailMessage
import com.telriRen.gov.np.mail.MailNotifier
import com.telriRen.gov.np.mail.MailPrefs
import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.mail.MailSubject
import com.telriRen.gov.np.mail.MailThreadDetail
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Loads the conversation [threadId] into the reader's state.
internal suspend fun load(
    threadId: String,
    imgRef: MutableState<Boolean>,
    detailRef: MutableState<MailThreadDetail?>,
    anyFlaggedRef: MutableState<Boolean>,
    ctx: Context,
    expanded: SnapshotStateMap<String, Boolean>,
    showMoreRef: MutableState<Boolean>,
    errorRef: MutableState<String?>,
) {
    try {
        // When any message in the thread is from a trusted sender, open it
        // with remote images shown.
        val revealImages = imgRef.value
            || MailPrefs.imageMode == ImageMode.Always
            || detailRef.value?.messages.orEmpty()
                .any { MailPrefs.isTrusted(it.from.email) }
        // This first fetch uses cacheMode. On a first open detailRef is still null, so trust can
        // only be judged from the messages this call returns.
        var d = MailApi.thread(threadId, revealImages)
        // A trusted sender's message still has remote images blocked: re-open revealed.
        if (!revealImages &&
            d.messages.any { MailPrefs.isTrusted(it.from.email) && it.remoteImagesBlocked > 0 }) {
            // Only reached when a trusted sender's message came back with blocked images; the
            // second fetch reveals them and turns cacheMode off.
            d = MailApi.thread(threadId, true)
        }
        detailRef.value = d
        // Never null here, since it was assigned just above.
        val loaded = detailRef.value!!
        anyFlaggedRef.value = loaded.messages.any { it.flagged }
        // Register every non-blank ID this conversation is known by and cancel
        // the matching notifications other than the opened one.
        val aliasThreadIds = (setOf(threadId, loaded.id) +
            loaded.messages.map { it.threadId }).filter { it.isNotBlank() }.toSet()
        MailRepo.foregroundThreadAliases = aliasThreadIds
        aliasThreadIds.forEach { id ->
            if (id != threadId) MailNotifier.cancel(ctx, id)
        }
        // Older messages start expanded when unread, keeping any state already set.
        loaded.messages.dropLast(1).forEach { m ->
            if (m.id !in expanded) expanded[m.id] = m.unread
        }
        // A long thread with unread messages before the newest three shows them all.
        val older = loaded.messages.dropLast(1)
        // With 7 messages, older has 6 and only its first 3 are checked. showMoreRef is only ever
        // set true here, never reset.
        if (older.size > 4 && older.dropLast(3).any { it.unread }) {
            showMoreRef.value = true
        }
        // The error is cleared only after every step above succeeds.
        errorRef.value = null
    } catch (e: MailApi.MailError) {
        // MailError must be caught before Throwable, or notActivated would never be recorded.
        if (e.notActivated) MailRepo.markNotActivated()
        errorRef.value = e.message
    } catch (e: Throwable) {
        errorRef.value = e.message ?: "Couldn't open this conversation."
    }
}

internal fun closeAnd(scope: CoroutineScope, op: suspend () -> Unit) {
    // Pop the reader first, then run the op and call bumpLocal.
    MailNav.pop()
    // The reader is popped synchronously. bumpLocal runs only if op returns without throwing.
    scope.launch { op(); MailRepo.bumpLocal() }
}

/**
 * Opens the composer with a reply ([all] = false) or reply-all ([all] = true)
 * to [message].
 *
 * A message from the user is answered to its recipients; otherwise to its
 * Reply-To addresses or, without those, to its sender. A reply-all adds the
 * message's other To and Cc addresses, leaving out the user and duplicates.
 */
internal fun reply(
    me: String,
    detail: MutableState<MailThreadDetail?>,
    message: MailMessage,
    all: Boolean,
) {
    val fromMe = message.from.email.equals(me, ignoreCase = true)
    // If this message is from the user, reply to its recipients. Otherwise,
    // reply to the Reply-To or sender address on *this* message.
    val primary = when {
        fromMe -> message.to
        message.replyTo.isNotEmpty() -> message.replyTo
        else -> listOf(message.from)
    }
    val to = if (!all) {
        primary
    } else {
        // When fromMe, primary already is message.to, so it is not added twice.
        val everyone = primary + (if (fromMe) emptyList<MailAddr>() else message.to)
        // distinctBy keeps the first occurrence, so primary addresses keep their place ahead of
        // the other To addresses.
        everyone.filter { !it.email.equals(me, ignoreCase = true) }
            .distinctBy { it.email.lowercase(Locale.ROOT) }
    }
    // Reply-all keeps the message's Cc, minus the user and anyone already in To.
    val cc = if (!all) {
        emptyList()
    } else {
        // Compared against the final To list, so nobody appears in both To and Cc.
        message.cc.filter { c ->
            !c.email.equals(me, ignoreCase = true) &&
                to.none { t -> t.email.equals(c.email, ignoreCase = true) }
        }
    }
    val draft = MailDraft(
        to = to,
        cc = cc,
        subject = MailSubject.reply(message.subject, detail.value?.subject),
        inReplyTo = message.id,
    )
    // showCc is true only for a reply-all that kept at least one Cc address.
    MailNav.compose(
        ComposeSeed(
            draft = draft,
            body = signatureBody(true),
            quoteHtml = MailHtml.replyQuoteHtml(message),
            quoteText = MailHtml.replyQuoteText(message),
            isReply = true,
            showCc = all && cc.isNotEmpty(),
        ),
    )
}

/** Opens the composer with [message] forwarded: its attachments go along, no recipients yet. */
internal fun forward(detail: MutableState<MailThreadDetail?>, message: MailMessage) {
    MailNav.compose(
        ComposeSeed(
            draft = MailDraft(
                subject = MailSubject.forward(message.subject, detail.value?.subject),
                attachments = message.attachments.filter { !it.inline },
            ),
            body = signatureBody(false),
            quoteHtml = MailHtml.forwardHtml(message),
            quoteText = MailHtml.forwardText(message),
        ),
    )
}
