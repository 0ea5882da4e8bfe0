/*
 * Shows one mail thread as a scrollable list of message cards and runs the thread-level actions
 * from its top bar, menu and dialogs. A load step fetches the thread detail, resets which messages
 * are open, marks the thread read and clears its notification. It reruns whenever the thread id or
 * the image setting changes. Most actions go through a helper that runs the repository call in a
 * coroutine and leaves the thread only if the call succeeds, showing a toast otherwise. While
 * composed, the screen records its thread id in MailRepo.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.widget.Toast
import com.telriRen.gov.np.mail.MailNotifier
import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.mail.MailThreadDetail
import com.telriRen.gov.np.mail.Mailbox
import com.telriRen.gov.np.ui.theme.paper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// How many older messages to keep expanded once a thread has been caught up
// on, so a long back-and-forth opens to a summary + the recent mails.
private const val OLDER_VISIBLE = 3

/**
 * The remembered state is not keyed to threadId. If threadId changes while the screen stays
 * composed, the old detail stays on screen until the new load replaces it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MailReaderScreen(threadId: String) {
    val colors = paper()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read from MailNav on each composition; it decides between trash and delete-forever and which
    // menu items appear.
    val mailbox = MailNav.mailbox

    // Null until the first successful load; while it is null the body shows a status text instead
    // of the list.
    var detail by remember { mutableStateOf<MailThreadDetail?>(null) }
    // Holds the message of the last failed load and is cleared at the start of each load.
    var error by remember { mutableStateOf<String?>(null) }
    var loadImages by remember { mutableStateOf(false) } // blocked by default
    // Local copy of the star state: seeded by each successful load and flipped optimistically by
    // the star button.
    var flagged by remember { mutableStateOf(false) }
    // Which messages are open: newest starts open, the rest collapsed.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    // When true the catch-up collapse is off and every message gets a card; each successful load
    // sets it back to false.
    var showAllOlder by remember { mutableStateOf(false) }
    // Non-email link the user chose to inspect before opening.
    var linkSheet by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Snooze sheet, move dialog, "more actions" menu and delete-forever confirmation.
    var showSnooze by remember { mutableStateOf(false) }
    var showMove by remember { mutableStateOf(false) }
    var actionsOpen by remember { mutableStateOf(false) }
    var confirmForever by remember { mutableStateOf(false) }
    // Lowercased so the isMine check matches addresses regardless of case; when no account is set
    // it is null and no message counts as mine.
    val myAddress = MailRepo.account?.address?.lowercase()

    // Any exception from the fetch is caught and its message stored in error; markRead and the
    // notification cancel run only after a successful fetch. Because detail is not cleared here, a
    // failed reload after a success keeps the old thread on screen and the error text stays
    // hidden.
    suspend fun load() {
        error = null
        runCatching { MailRepo.getThreadDetail(threadId, loadImages) }
            .onSuccess { d ->
                detail = d
                // Expand the newest message, collapse the rest (it is caught up).
                expanded.clear()
                // Example: for messages a, b, c the map becomes a=false, b=false, c=true; the
                // clear before it drops ids left from a previous load.
                d.messages.forEachIndexed { i, m -> expanded[m.id] = i == d.messages.lastIndex }
                showAllOlder = false
                flagged = "\\Flagged" in d.summary.folderId
                MailRepo.markRead(threadId)
                // Viewing the thread on screen clears its notification.
                MailNotifier.cancel(context, threadId)
            }
            .onFailure { error = it.message }
    }

    // Runs [block] in the background, then leaves the thread if it succeeded.
    fun closeAnd(block: suspend () -> Unit) {
        // A failure in block is shown to the user and the thread stays open.
        scope.launch {
            // CancellationException is rethrown so a cancelled scope stays cancelled instead of
            // showing a toast; a null message falls back to "Action failed".
            runCatching { block() }
                .onSuccess { MailNav.closeThread() }
                .onFailure { if (it is CancellationException) throw it; Toast.makeText(context, it.message ?: "Action failed", Toast.LENGTH_SHORT).show() }
        }
    }

    // Tell the background poller which thread is on screen (so its mail is
    // never notified) and clear any notification already posted for it.
    DisposableEffect(threadId) {
        // Registered as soon as the screen enters composition, before any load has finished.
        MailRepo.foregroundThreadId = threadId
        MailNotifier.cancel(context, threadId)
        // Only clears the field if it still holds this id, so a screen for another thread that has
        // already registered itself is not undone.
        onDispose { if (MailRepo.foregroundThreadId == threadId) MailRepo.foregroundThreadId = null }
    }

    // Changing either key cancels any running load and starts a new one. The new load also resets
    // the expanded map and the older-message collapse.
    LaunchedEffect(threadId, loadImages) { load() }

    Scaffold(
        containerColor = colors.bg,
        topBar = {
            MailTopBar(
                title = "",
                subtitle = null,
                onBack = { MailNav.closeThread() },
                actions = {
                    IconButton(onClick = {
                        scope.launch {
                            // The target value is captured before the call so the failure path
                            // restores exactly the state the tap started from.
                            val toFlag = !flagged
                            flagged = toFlag // optimistic
                            runCatching { MailRepo.setFlagged(threadId, toFlag) }
                                .onFailure { flagged = !toFlag }
                        }
                    }) {
                        Icon(
                            if (flagged) MailIcons.Starred else MailIcons.Star,
                            contentDescription = if (flagged) "Starred" else "Star",
                            tint = if (flagged) colors.starred else colors.muted,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                    IconButton(onClick = { if (mailbox.isTrash) confirmForever = true else closeAnd { MailRepo.trashThread(threadId) } }) {
                        // Inside the trash this button only opens the delete-forever confirmation;
                        // elsewhere it trashes the thread and closes it on success.
                        Icon(if (mailbox.isTrash) MailIcons.DeleteForever else MailIcons.Trash, contentDescription = if (mailbox.isTrash) "Delete forever" else "Delete", tint = colors.muted, modifier = Modifier.size(21.dp))
                    }
                    IconButton(onClick = { closeAnd { MailRepo.markThreadUnread(threadId) } }) {
                        Icon(MailIcons.Unread, contentDescription = "Mark unread", tint = colors.muted, modifier = Modifier.size(22.dp))
                    }
                    IconButton(onClick = { showSnooze = true }) {
                        Icon(MailIcons.Clock, contentDescription = "Snooze", tint = colors.muted, modifier = Modifier.size(22.dp))
                    }
                    IconButton(onClick = { showMove = true }) {
                        Icon(MailIcons.Move, contentDescription = "Move to", tint = colors.muted, modifier = Modifier.size(20.dp))
                    }
                    Box {
                        IconButton(onClick = { actionsOpen = true }) {
                            Icon(MailIcons.More, contentDescription = "More actions", tint = colors.muted, modifier = Modifier.size(22.dp))
                        }
                        // Each item closes the menu first and then starts its action, so the menu
                        // is gone whether the action succeeds or fails.
                        DropdownMenu(expanded = actionsOpen, onDismissRequest = { actionsOpen = false }) {
                            DropdownMenuItem(
                                text = { Text("Report spam") },
                                leadingIcon = { Icon(MailIcons.Report, null, modifier = Modifier.size(18.dp)) },
                                onClick = { actionsOpen = false; closeAnd { MailRepo.reportThreadSpam(threadId, threadId) } },
                            )
                            // Block sender is offered only in the inbox, and Move back to inbox
                            // only in the trash; Report spam is listed in every mailbox.
                            if (mailbox == Mailbox.Inbox) {
                                DropdownMenuItem(
                                    text = { Text("Block sender") },
                                    leadingIcon = { Icon(MailIcons.Block, null, modifier = Modifier.size(18.dp)) },
                                    onClick = { actionsOpen = false; closeAnd { MailRepo.blockSenderOfThread(threadId) } },
                                )
                            }
                            if (mailbox == Mailbox.Trash) {
                                DropdownMenuItem(
                                    text = { Text("Move back to inbox") },
                                    leadingIcon = { Icon(MailIcons.Inbox, null, modifier = Modifier.size(18.dp)) },
                                    onClick = { actionsOpen = false; closeAnd { MailRepo.untrashThread(threadId) } },
                                )
                            }
                        }
                    }
                },
            )
        },
    ) { padding ->
        val d = detail
        // With an error set, its text replaces "Loading…" and uses the error color;
        // return@Scaffold ends the content lambda so no list is built.
        if (d == null) {
            Box(Modifier.padding(padding).fillMaxSize().background(colors.bg), contentAlignment = Alignment.Center) {
                Text(error ?: "Loading…", color = if (error != null) colors.error else colors.muted, fontFamily = MailTheme.family, fontSize = 14.sp)
            }
            return@Scaffold
        }

        // Catch-up collapse: once a thread has more than OLDER_VISIBLE mails,
        // show a summary row for the older ones with just the newest few open.
        val total = d.messages.size
        // Example: with 5 messages, collapseOlder is true and olderCount is 2. The summary row
        // reads "Show 2 earlier messages" and only indices 2 to 4 get cards. With 3 or fewer
        // messages nothing collapses, and olderCount, which can then be zero or negative, is not
        // used to filter.
        val collapseOlder = total > OLDER_VISIBLE && !showAllOlder
        val olderCount = total - OLDER_VISIBLE

        LazyColumn(
            Modifier.padding(padding).fillMaxSize().background(colors.bg),
            contentPadding = PaddingValues(14.dp, 6.dp, 14.dp, 24.dp),
        ) {
            d.messages.forEachIndexed { i, m ->
                if (collapseOlder && i == 0) {
                    // Emitted once, ahead of the first visible card. Tapping it sets showAllOlder,
                    // so the next composition lists every card and drops this row.
                    item("earlier") {
                        Row(
                            Modifier.fillMaxWidth().clickable { showAllOlder = true }.padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            HorizontalDivider(Modifier.weight(1f), color = colors.border)
                            Text("Show $olderCount earlier messages", color = colors.primary, fontFamily = MailTheme.family, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                            HorizontalDivider(Modifier.weight(1f), color = colors.border)
                        }
                    }
                }
                if (!collapseOlder || i >= olderCount) {
                    // Keyed by message id so each card's item state stays with its message when
                    // rows above it appear or vanish. A card with no entry in expanded is drawn
                    // closed, and onToggle treats a missing entry as closed before flipping it.
                    item(key = m.id) {
                        MessageCard(
                            m = m,
                            isMine = m.fromAddr.lowercase() == myAddress,
                            open = expanded[m.id] ?: false,
                            loadImages = loadImages,
                            onToggle = { expanded[m.id] = !(expanded[m.id] ?: false) },
                            myAddress = myAddress,
                            onAction = { action -> openAction(m, action) },
                            onArchive = { closeAnd { MailRepo.archiveThread(threadId) } },
                            onReadLater = { closeAnd { MailRepo.setReadLater(threadId, true) } },
                            onReportSpam = { closeAnd { MailRepo.reportThreadSpam(threadId, threadId) } },
                            onAlwaysTrust = { closeAnd { MailRepo.setAlwaysTrust(m.fromAddr, true) } },
                            onOpenLink = { link, host -> linkSheet = link to host },
                            myInitials = initials(MailRepo.account?.address),
                        )
                    }
                }
            }
        }
    }

    // Drawn outside the Scaffold whenever a card reports a link; dismissing clears the pair and
    // removes the sheet.
    linkSheet?.let { (link, host) -> LinkSafetySheet(url = link, host = host, onDismiss = { linkSheet = null }) }

    if (confirmForever) {
        // Confirming clears the dialog flag first, then deletes through closeAnd, so the thread is
        // left only if the deletion succeeds.
        AlertDialog(
            onDismissRequest = { confirmForever = false },
            title = { Text("Delete forever?", fontFamily = MailTheme.family, fontWeight = FontWeight.Bold) },
            text = { Text("This permanently removes the conversation from this device — it can't be undone.", fontFamily = MailTheme.family, fontSize = 13.5.sp) },
            confirmButton = {
                TextButton(onClick = { confirmForever = false; closeAnd { MailRepo.deleteThreadForever(threadId) } }) {
                    Text("Delete forever", color = colors.danger, fontFamily = MailTheme.family, fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = { TextButton(onClick = { confirmForever = false }) { Text("Cancel", fontFamily = MailTheme.family) } },
            containerColor = colors.surface,
        )
    }

    // Choosing a time hides the sheet, then snoozes until that time and closes the thread on
    // success.
    if (showSnooze) {
        SnoozeSheet(
            onDismiss = { showSnooze = false },
            onSnooze = { until -> showSnooze = false; closeAnd { MailRepo.snoozeThread(threadId, until) } },
        )
    }
    // One dialog serves both folders and labels; showMove is cleared before either kind of action
    // starts.
    if (showMove) {
        MoveDialog(
            mailbox = mailbox,
            onDismiss = { showMove = false },
            onMove = { target ->
                showMove = false
                if (target.isLabel) scope.launch {
                    // A label target only adds the label and keeps the thread open, with a toast
                    // on failure. Any other target moves the thread to target.folderId and leaves
                    // it on success.
                    runCatching { MailRepo.addLabelToThread(threadId, target.id) }
                        .onFailure { if (it is CancellationException) throw it; Toast.makeText(context, it.message ?: "Action failed", Toast.LENGTH_SHORT).show() }
                }
                else closeAnd { MailRepo.moveThreadToFolder(threadId, target.folderId) }
            },
        )
    }
}
