/*
 * Shows one conversation. MailReaderScreen keeps its per-thread state keyed on threadId: the
 * loaded detail, the error, whether images may load, the flag, which messages are expanded and
 * whether all older ones are shown. loadMailThreadDetail fills that state, and the top bar and
 * content composables read and change it. While the thread is open it is registered with MailRepo
 * and its notification is cancelled. Actions that leave the thread (snooze, move, delete forever)
 * run through closeAnd after their dialog, which opens when a boolean holder becomes true.
 * MessageCard draws one message collapsed or in full, and ThreadHeader draws the subject, up to
 * five overlapping avatars and a count line.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import android.content.Context

import com.telriRen.gov.np.mail.MailMessage
import com.telriRen.gov.np.mail.MailNotifier
import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.mail.MailThreadDetail
import com.telriRen.gov.np.mail.Mailbox
import com.telriRen.gov.np.ui.theme.PaperColors
import com.telriRen.gov.np.ui.theme.paper

import kotlinx.coroutines.launch

/** The reader: one conversation, newest message first, with its actions in the top bar. */
@Composable
fun MailReaderScreen(threadId: String) {
    val colors = paper()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on threadId, so opening a different thread starts from an empty detail, no error,
    // images blocked and nothing expanded.
    val detail = remember(threadId) { mutableStateOf<MailThreadDetail?>(null) }
    val error = remember(threadId) { mutableStateOf<String?>(null) }
    val loadImages = remember(threadId) { mutableStateOf(false) }
    val flagged = remember(threadId) { mutableStateOf(false) }
    val expanded = remember(threadId) { mutableStateMapOf<String, Boolean>() }
    val showAllOlder = remember(threadId) { mutableStateOf(false) }
    // Holds a link's URL and its text. When non-null, the link safety sheet is shown, and
    // dismissing it sets this back to null.
    val link = remember { mutableStateOf<Pair<String, String?>?>(null) }
    // These dialog and menu flags are not keyed on threadId.
    val confirmForever = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val snooze = remember { mutableStateOf(false) }
    val move = remember { mutableStateOf(false) }
    // The mailbox the reader was opened from, else the first loaded inbox. It can be null when
    // neither exists, and it is passed as the mailbox to exclude from moves.
    val from: Mailbox? = MailNav.mailbox ?: MailRepo.mailboxes.firstOrNull { it.matches("inbox") }
    // Empty when no account is loaded.
    val me = MailRepo.account?.address.orEmpty()

    // Marks this thread as on screen and clears its notification. The returned reset runs when the
    // thread id changes or the reader leaves.
    DisposableEffect(threadId) {
        MailRepo.foregroundThreadId = threadId
        MailNotifier.cancel(ctx, threadId)
        ForegroundThreadReset(threadId)
    }
    // Loads again when images are asked for, so the server sends them unblocked.
    LaunchedEffect(threadId, loadImages.value) {
        // Unread counts are refreshed after every load, both on opening and after images are
        // allowed.
        loadMailThreadDetail(threadId, loadImages, detail, flagged, ctx, expanded, showAllOlder, error)
        MailRepo.refreshCounts(force = true)
    }

    Scaffold(
        topBar = { MailTopBarContent(colors, from, threadId, scope, confirmForever, menu, snooze, flagged, move) },
        containerColor = colors.bg,
    ) { pad ->
        MailReaderPaddedContent(pad, detail, error, colors, scope, threadId, loadImages, flagged, ctx, expanded, showAllOlder, me, link)
    }

    if (confirmForever.value) {
        AlertDialog(
            onDismissRequest = { confirmForever.value = false },
            title = { Text("Delete forever?") },
            text = { Text("This conversation will be deleted permanently.") },
            confirmButton = { MailReaderConfirmButton(confirmForever, threadId, from, scope, colors) },
            dismissButton = { TextButton(onClick = { confirmForever.value = false }, content = ComposableSingletonsMailReaderScreenKt18.content) },
        )
    }
    // Picking a time closes the sheet, then closeAnd runs the snooze for this one thread.
    if (snooze.value) {
        SnoozeSheet(onDismiss = { snooze.value = false }, onPick = { at ->
            snooze.value = false
            closeAnd(scope) { MailActions.snooze(listOf(threadId), at) }
        })
    }
    if (move.value) {
        // Closes the dialog, then hands closeAnd a move of this thread to the chosen target.
        MoveDialog(exclude = from, onDismiss = { move.value = false }, onPick = { target ->
            move.value = false
            closeAnd(scope, MoveAndRefreshAction(threadId, target)::run)
        })
    }
    link.value?.let { (url, text) -> LinkSafetySheet(url, text) { link.value = null } }
}

/**
 * One message of the conversation. Without [expanded] it always shows in full (the newest);
 * collapsed it is a one-line row that [onToggle] opens.
 */
@Composable
internal fun MessageCard(
    message: MailMessage,
    me: String,
    colors: PaperColors,
    total: Int,
    allowImages: Boolean,
    onTrust: () -> Unit,
    onLink: (String, String?) -> Unit,
    expanded: Boolean? = null,
    onToggle: (() -> Unit)? = null,
) {
    // Only an explicit false gives the collapsed row. null or true draws the full card, and with a
    // null onToggle a tap on the collapsed row does nothing.
    if (expanded == false) {
        CollapsedRow(message, me) { onToggle?.invoke() }
        return
    }
    val detail = remember { mutableStateOf<MailThreadDetail?>(null) }
    // Keyed on the message id, so images revealed for one message stay with that message. A
    // message is drawn with images when the whole thread allows them or this message was revealed.
    var shown by remember(message.id) { mutableStateOf(false) }
    // Reply-all is offered when more than one To or Cc address differs from mine, ignoring case.
    // For example, To me and A with Cc B gives two others, so reply-all shows.
    val replyAll = (message.to + message.cc).count { !it.email.equals(me, true) } > 1
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        shape = RoundedCornerShape(16.dp), color = colors.surface,
    ) {
        Column {
            MessageHeader(message, me, null, 40.dp, onToggle, ReplyAllToMessage(message, me, detail), ForwardMessageAction(message, detail))
            MessageContent(message, allowImages || shown, onLink, { shown = true }, onTrust)
            ReplyRow(replyAll, ReplyToMessage(message, me, detail), ReplyAllToMessage(message, me, detail), ForwardMessageAction(message, detail), false)
        }
    }
}

/** "N earlier messages" above the older part of the conversation. */
@Composable
internal fun OlderMessagesTitle(count: Int, colors: PaperColors) {
    // Exactly one gives the singular "1 earlier message"; every other count, including 0, uses the
    // plural.
    Text(if (count == 1) "1 earlier message" else "$count earlier messages",
        Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp), color = colors.ink3, fontSize = 13.sp)
}

/** The row that reveals the [hidden] oldest messages of a long conversation. */
@Composable
internal fun ShowEarlierRow(hidden: Int, colors: PaperColors, onClick: () -> Unit) {
    // The whole row is clickable across the full width.
    Text("Show $hidden earlier", Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        color = colors.green, fontWeight = FontWeight.SemiBold)
}

/* ── Thread header: title, participant avatars and message count ── */

@Composable
internal fun ThreadHeader(detail: MailThreadDetail, selfEmail: String) {
    val C = paper()
    val msgs = detail.messages
    // The thread subject is used first, then the newest message's subject, then a placeholder if
    // both are blank.
    val subject = detail.subject
        .ifBlank { msgs.lastOrNull()?.subject ?: "" }
        .ifBlank { "(no subject)" }
    // Participants: senders newest first, then every recipient, deduped by mailbox.
    val people = (msgs.reversed().map { it.from } + msgs.flatMap { it.to + it.cc })
        .filter { it.email.isNotBlank() || it.name.isNotBlank() }
        .distinctBy { it.email.ifBlank { it.name }.lowercase() }
    // At most five overlapping avatars are drawn.
    val shown = people.take(5)
    Column(
        Modifier
            .fillMaxWidth()
            .background(C.bg)
            .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A long subject wraps to at most three lines before it is cut with an ellipsis.
        Text(
            text = subject,
            color = C.ink,
            fontSize = 21.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each avatar after the first adds 18dp to the 26dp base, so five avatars need 26 +
            // 18×4 = 98dp. With none, the box stays 26dp.
            Box(
                Modifier
                    .width((26 + 18 * maxOf(shown.size - 1, 0)).dp)
                    .height(26.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The zIndex falls with the index, so earlier avatars draw on top of later ones.
                shown.forEachIndexed { i, p ->
                    Box(
                        Modifier
                            .offset(x = (18 * i).dp)
                            .zIndex((shown.size - i).toFloat())
                            .size(26.dp)
                            .clip(CircleShape)
                            .background(C.bg)
                            .padding(1.5.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // 23dp fits inside the 26dp circle with about 1.5dp of padding on each
                        // side, leaving a ring in the background colour.
                        MailAvatar(p, 23.dp)
                    }
                }
            }
            // The names after the count come from every deduplicated participant, not only the
            // five drawn as avatars.
            Spacer(Modifier.width(10.dp))
            // "1 message" is written for exactly one message. Every other count, including 0, uses
            // "messages".
            Text(
                text = (if (msgs.size == 1) "1 message" else "${msgs.size} messages") +
                    " · " + participantNames(people, selfEmail),
                color = C.ink3,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
