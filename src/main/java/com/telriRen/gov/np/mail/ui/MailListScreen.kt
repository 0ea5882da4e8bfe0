/*
 * Shows the threads of one mailbox inside a navigation drawer, keeping the loaded page, the paging
 * cursor, the selection and the open-dialog holders in Compose state that the helper functions
 * below read and write. MailListScreen picks the mailbox and seeds the list from MailNav.cache. It
 * reloads whenever the mailbox id or MailRepo.localVersion changes, and a second effect fetches
 * the next page as the user nears the end of the list. Row and selection actions first change the
 * local list and cache so the screen updates at once, then launch the server call in the screen's
 * coroutine scope. The delete-forever, snooze and move dialogs open when their holder is set to a
 * list of thread ids and close when it is reset to null.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Attachment
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailOutbox
import com.telriRen.gov.np.mail.MailPrefs
import com.telriRen.gov.np.mail.SwipeAction
import com.telriRen.gov.np.mail.MailRepo
import com.telriRen.gov.np.mail.MailThread
import com.telriRen.gov.np.mail.Mailbox
import com.telriRen.gov.np.mail.OutboxItem
import com.telriRen.gov.np.mail.ServerOutboxItem
import com.telriRen.gov.np.ui.theme.PaperColors
import com.telriRen.gov.np.ui.theme.paper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The thread list of the active mailbox, with the mailbox drawer, selection actions and paging. */
@Composable
fun MailListScreen(router: Router) {
    val p = paper()
    // The screen always has a mailbox. It uses the one MailNav points at, else the first loaded
    // mailbox matching "inbox". If the list is not loaded yet or has no inbox, it falls back to a
    // built-in Inbox with zero counts.
    val mailbox = MailNav.mailbox
        ?: MailRepo.mailboxes.firstOrNull { it.matches("inbox") }
        ?: Mailbox("inbox", "Inbox", "inbox", 0, 0, null)
    // A cached entry lets a return to this mailbox show its earlier threads and cursor straight
    // away, before the reload effect replies.
    val cached = MailNav.cache[mailbox.id]
    // These holders are keyed on mailbox.id, so switching mailbox reseeds them from that mailbox's
    // cache. selected, refreshing, serverOutbox and the dialog holders are not keyed, so they
    // carry over a switch.
    val threads = remember(mailbox.id) { mutableStateOf(cached?.threads ?: emptyList()) }
    val cursor = remember(mailbox.id) { mutableStateOf(cached?.cursor) }
    // Holds thread ids. Selection mode is on exactly when this list is non-empty.
    val selected = remember { mutableStateListOf<String>() }
    val scope = rememberCoroutineScope()
    // Each of these three holds the thread ids its dialog acts on; null means the dialog is
    // closed.
    val confirmForever = remember { mutableStateOf<List<String>?>(null) }
    val snoozeFor = remember { mutableStateOf<List<String>?>(null) }
    val moveFor = remember { mutableStateOf<List<String>?>(null) }
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val listState = rememberLazyListState()
    // Starts false; refreshMailbox sets it back to false in its finally block whenever a load
    // ends.
    val refreshing = remember { mutableStateOf(false) }
    val error = remember(mailbox.id) { mutableStateOf<String?>(null) }
    val loading = remember(mailbox.id) { mutableStateOf(false) }
    val loadingMore = remember(mailbox.id) { mutableStateOf(false) }
    // Filled only for a mailbox whose role is "outbox"; any failed fetch there leaves it as an
    // empty list.
    val serverOutbox = remember { mutableStateOf<List<ServerOutboxItem>>(emptyList()) }
    val isOutbox = mailbox.role == "outbox"
    // Trash, junk and spam all count as trash here, so deleting from them asks first and deletes
    // forever.
    val inTrash = mailbox.role == "trash" || mailbox.role == "junk" || mailbox.role == "spam"

    // Registers this mailbox with MailRepo as the one on screen. The returned disposer runs when
    // the mailbox id changes or the screen leaves composition.
    DisposableEffect(mailbox.id) {
        MailRepo.foregroundMailbox = mailbox
        ForegroundMailboxDisposer(mailbox)
    }
    // Runs once per screen entry and loads the mailbox list only if none are loaded yet.
    LaunchedEffect(Unit) { if (MailRepo.mailboxes.isEmpty()) LoadMailboxesTask()(this) }
    // Reload on a mailbox switch and after every local change (send, move, delete…).
    LaunchedEffect(mailbox.id, MailRepo.localVersion) {
        // For the outbox, errors are swallowed into an empty list. For other mailboxes,
        // refreshMailbox records them in error, and loading stays true until either path returns.
        loading.value = true
        if (isOutbox) serverOutbox.value = runCatching { MailApi.outbox() }.getOrDefault(emptyList())
        else refreshMailbox(mailbox, cursor, threads, error, refreshing)
        loading.value = false
    }
    // Next page once the last row comes into view.
    LaunchedEffect(listState, mailbox.id) {
        // Emits the index of the last visible row each time it changes, or 0 when nothing is laid
        // out.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.collect { last ->
            val next = cursor.value
            // Fetches only while a cursor remains and no page load is running. It starts once the
            // last visible index is within three of the end; with 20 rows, that means index 17 or
            // above. A null cursor means no more pages.
            if (next != null && !loadingMore.value && last >= listState.layoutInfo.totalItemsCount - 3) {
                loadingMore.value = true
                runCatching { MailApi.threads(mailbox, next) }
                    .onSuccess { pg ->
                        threads.value = (threads.value + pg.threads).distinctBy { it.id }
                        cursor.value = pg.nextCursor
                        // Caching the grown list keeps every loaded page for a later return to
                        // this mailbox.
                        MailNav.cache[mailbox.id] = MailNav.ListCache(threads.value, cursor.value)
                    }
                    .onFailure { error.value = it.message }
                loadingMore.value = false
            }
        }
    }

    // The drawer content and the main content share the same drawer state, list state and
    // selection.
    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = { MailListScreenBody(mailbox, selected, scope, drawer, listState, router).Content() },
    ) {
        // selected.isNotEmpty() is the selection-mode flag every part of the scaffold receives.
        MailListScreenScaffoldContent(p, selected.isNotEmpty(), threads, selected, inTrash, scope, mailbox, cursor,
            confirmForever, snoozeFor, moveFor, drawer, listState, refreshing, error, isOutbox, serverOutbox, loading, loadingMore)
    }

    // Confirming drops the threads from the list first, then deletes them on the server. bumpLocal
    // afterwards changes MailRepo.localVersion, which reruns the reload effect. With three ids,
    // the text reads "3 conversations will be deleted permanently."
    confirmForever.value?.let { ids ->
        AlertDialog(
            onDismissRequest = { confirmForever.value = null },
            title = { ComposableSingletonsMailListScreenKt.`lambda-16`() },
            text = { Text(if (ids.size == 1) "This conversation will be deleted permanently." else "${ids.size} conversations will be deleted permanently.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmForever.value = null
                    mailListScreenDrop(threads, mailbox, cursor, ids)
                    scope.launch { deleteSelected(ids, mailbox); MailRepo.bumpLocal() }
                }) { Text("Delete forever", color = p.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmForever.value = null }) { ComposableSingletonsMailListScreenKt.`lambda-15`(this) } },
        )
    }
    // Picking a time closes the sheet, clears the selection and drops the threads locally before
    // snoozeSelected runs.
    snoozeFor.value?.let { ids ->
        SnoozeSheet(onDismiss = { snoozeFor.value = null }, onPick = { at ->
            snoozeFor.value = null; selected.clear()
            mailListScreenDrop(threads, mailbox, cursor, ids)
            scope.launch { snoozeSelected(ids, at) }
        })
    }
    // A label target leaves the threads visible in this mailbox. Any other target drops them from
    // the list at once, before moveSelected runs.
    moveFor.value?.let { ids ->
        MoveDialog(exclude = mailbox, onDismiss = { moveFor.value = null }, onPick = { target ->
            moveFor.value = null; selected.clear()
            if (!target.isLabel) mailListScreenDrop(threads, mailbox, cursor, ids)
            scope.launch { moveSelected(ids, target) }
        })
    }
}

/** Load the first page of [mailbox] into the holders; ends the pull-to-refresh indicator. */
internal suspend fun refreshMailbox(
    mailbox: Mailbox,
    cursor: MutableState<String?>,
    threads: MutableState<List<MailThread>>,
    error: MutableState<String?>,
    refreshing: MutableState<Boolean>,
) {
    // Always loads the first page (null cursor) and replaces the list, so pages loaded earlier are
    // discarded and paging restarts from the new cursor.
    try {
        val pg = MailApi.threads(mailbox, null)
        threads.value = pg.threads
        cursor.value = pg.nextCursor
        error.value = null
        // Overwrites the cache with only this first page and its cursor.
        MailNav.cache[mailbox.id] = MailNav.ListCache(pg.threads, pg.nextCursor)
        // A failure to refresh counts is ignored, so it never turns a successful load into an
        // error.
        runCatching { MailRepo.refreshCounts(force = true) }
    } catch (e: MailApi.MailError) {
        // A MailError that reports the account as not activated also marks that in MailRepo before
        // its message is shown.
        if (e.notActivated) MailRepo.markNotActivated()
        error.value = e.message
    } catch (e: Throwable) {
        // Any other failure shows its message, or a generic one when it has none.
        error.value = e.message ?: "Couldn't load mail."
    } finally {
        // Runs on success and on every error, so the pull indicator always ends.
        refreshing.value = false
    }
}

/** Take [ids] out of the visible list at once (the server catches up in the background). */
internal fun mailListScreenDrop(
    threads: MutableState<List<MailThread>>,
    mailbox: Mailbox,
    cursor: MutableState<String?>,
    ids: List<String>,
) {
    // Ids not present in the list change nothing. The cache is rewritten with the current cursor
    // so paging continues where it was.
    threads.value = threads.value.filterNot { it.id in ids }
    MailNav.cache[mailbox.id] = MailNav.ListCache(threads.value, cursor.value)
}

/**
 * Drops the threads locally, then archives them on the server. The bumpLocal that follows reruns
 * the list's reload effect.
 */
internal fun mailListScreenDoArchive(
    scope: CoroutineScope, threads: MutableState<List<MailThread>>, mailbox: Mailbox,
    cursor: MutableState<String?>, ids: List<String>,
) {
    mailListScreenDrop(threads, mailbox, cursor, ids)
    scope.launch { MailActions.archive(ids, mailbox); MailRepo.bumpLocal() }
}

/** In the trash this asks first (delete forever); elsewhere it moves to the trash with Undo. */
internal fun mailListScreenDoDelete(
    inTrash: Boolean, scope: CoroutineScope, confirmForever: MutableState<List<String>?>,
    threads: MutableState<List<MailThread>>, mailbox: Mailbox, cursor: MutableState<String?>, ids: List<String>,
) {
    // In a trash-like mailbox, this only opens the confirm dialog; the list stays unchanged until
    // the user confirms.
    if (inTrash) { confirmForever.value = ids; return }
    mailListScreenDrop(threads, mailbox, cursor, ids)
    scope.launch { deleteSelected(ids, mailbox); MailRepo.bumpLocal() }
}

internal fun mailListScreenDoRead(
    mailbox: Mailbox, scope: CoroutineScope, threads: MutableState<List<MailThread>>,
    cursor: MutableState<String?>, ids: List<String>, read: Boolean,
) {
    // read = true sets unread = false on the matching threads. Server counts are refreshed only
    // when MailActions.run reports success.
    threads.value = threads.value.map { if (it.id in ids) it.copy(unread = !read) else it }
    MailNav.cache[mailbox.id] = MailNav.ListCache(threads.value, cursor.value)
    scope.launch { if (MailActions.run(ids, if (read) "read" else "unread")) MailRepo.refreshCounts(force = true) }
}

internal fun mailListScreenDoFlag(
    mailbox: Mailbox, scope: CoroutineScope, threads: MutableState<List<MailThread>>,
    cursor: MutableState<String?>, ids: List<String>, flag: Boolean,
) {
    // Flagging updates only the local list and cache, then runs the server action; nothing reloads
    // or refreshes counts afterwards.
    threads.value = threads.value.map { if (it.id in ids) it.copy(flagged = flag) else it }
    MailNav.cache[mailbox.id] = MailNav.ListCache(threads.value, cursor.value)
    scope.launch { MailActions.run(ids, if (flag) "flag" else "unflag") }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MailListScreenTopBar(
    selecting: Boolean, p: PaperColors, threads: MutableState<List<MailThread>>, selected: SnapshotStateList<String>,
    inTrash: Boolean, scope: CoroutineScope, mailbox: Mailbox, cursor: MutableState<String?>,
    confirmForever: MutableState<List<String>?>, snoozeFor: MutableState<List<String>?>,
    moveFor: MutableState<List<String>?>, drawer: DrawerState,
) {
    if (selecting) {
        // Only selected ids found among the loaded threads count here. The action bar then offers
        // mark-read when any of them is unread, and flag when any is unflagged.
        val sel = threads.value.filter { it.id in selected }
        TopAppBar(
            title = { Text(selected.size.toString()) },
            navigationIcon = { IconButton(onClick = { selected.clear() }) { Icon(Icons.Filled.Close, "Clear selection") } },
            actions = {
                MailListTopBarActions(selected, inTrash, scope, threads, mailbox, cursor, confirmForever,
                    sel.any { it.unread }, sel.any { !it.flagged }, snoozeFor, moveFor)
            },
            colors = mailBarColors(p),
        )
    } else {
        // Outside selection mode, the bar shows the mailbox name on one line, a drawer button,
        // search and settings.
        TopAppBar(
            title = { Text(mailbox.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = { IconButton(onClick = { scope.launch { drawer.open() } }) { ComposableSingletonsMailListScreenKt.`lambda-3`() } },
            actions = {
                IconButton(onClick = { MailNav.push(MailRoute.Search) }) { ComposableSingletonsMailListScreenKt.`lambda-4`() }
                IconButton(onClick = { MailNav.push(MailRoute.Settings) }) { ComposableSingletonsMailListScreenKt.`lambda-18`() }
            },
            colors = mailBarColors(p),
        )
    }
}

/** The list has no bottom bar; the slot stays so selection mode can change it. */
@Composable
internal fun MailListScreenBottomBar(selecting: Boolean) {
}

@Composable
internal fun MailListScreenFab(selecting: Boolean, p: PaperColors, listState: LazyListState) {
    // In selection mode there is no compose button. Otherwise it is expanded only while the first
    // row is the first visible item.
    if (selecting) return
    ExtendedFloatingActionButton(
        onClick = { MailNav.compose() },
        icon = { Icon(Icons.Filled.Edit, null) },
        text = { Text("Compose") },
        expanded = listState.firstVisibleItemIndex == 0,
        containerColor = p.green, contentColor = p.onGreen,
    )
}

@Composable
internal fun MailListScreenBodyPullToRefreshBox(
    listState: LazyListState, mailbox: Mailbox, isOutbox: Boolean, p: PaperColors, error: MutableState<String?>,
    scope: CoroutineScope, cursor: MutableState<String?>, threads: MutableState<List<MailThread>>,
    serverOutbox: MutableState<List<ServerOutboxItem>>, loading: MutableState<Boolean>,
    selected: SnapshotStateList<String>, selecting: Boolean, inTrash: Boolean,
    confirmForever: MutableState<List<String>?>, snoozeFor: MutableState<List<String>?>, loadingMore: MutableState<Boolean>,
) {
    Box {
        MailListContent(listState, mailbox, isOutbox, p, error, scope, cursor, threads, serverOutbox, loading,
            selected, selecting, inTrash, confirmForever, snoozeFor, loadingMore)(this)
    }
}

/** The mailbox drawer: system folders, then labels, then settings and the way back home. */
@Composable
internal fun MailDrawer(current: Mailbox, onSelect: (Mailbox) -> Unit, onSettings: () -> Unit, onExit: () -> Unit) {
    // Reads MailRepo.mailboxes on each composition, listing system mailboxes first and then labels
    // under a divider.
    val all = MailRepo.mailboxes
    ModalDrawerSheet {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            Text(MailRepo.account?.address ?: "Mail", Modifier.padding(16.dp), fontWeight = FontWeight.SemiBold)
            orderedSystem(all).forEach { m -> DrawerRow(m, current, mailboxIcon(m), onSelect) }
            // This extra row appears only when no loaded mailbox has the "outbox" role.
            if (all.none { it.role == "outbox" }) {
                Row { ComposableSingletonsMailListScreenKt.`lambda-13`(this) }
            }
            val labels = labelsOf(all)
            if (labels.isNotEmpty()) {
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                labels.forEach { m -> DrawerRow(m, current, Icons.AutoMirrored.Filled.Label, onSelect) }
            }
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            NavigationDrawerItem(label = { ComposableSingletonsMailListScreenKt.`lambda-17`() }, selected = false,
                onClick = onSettings, icon = { ComposableSingletonsMailListScreenKt.`lambda-18`() })
            NavigationDrawerItem(label = { ComposableSingletonsMailListScreenKt.`lambda-19`() }, selected = false,
                onClick = onExit, icon = { ComposableSingletonsMailListScreenKt.`lambda-20`() })
        }
    }
}

@Composable
private fun DrawerRow(m: Mailbox, current: Mailbox, icon: androidx.compose.ui.graphics.vector.ImageVector, onSelect: (Mailbox) -> Unit) {
    // The row is highlighted by comparing ids with the current mailbox. The badge appears only
    // when the unread count is above zero.
    NavigationDrawerItem(
        label = { Text(m.name) },
        selected = m.id == current.id,
        onClick = { onSelect(m) },
        icon = { Icon(icon, null) },
        badge = { if (m.unread > 0) Text(m.unread.toString()) },
    )
}

@Composable
internal fun MockNotice(colors: PaperColors) {
    Banner(Icons.Outlined.Inbox, "Demo mailbox. Mail isn't connected yet, so these messages are samples.",
        colors.warning, colors.warningTint, Modifier.padding(12.dp))
}

@Composable
internal fun TrashNotice(mailbox: Mailbox, colors: PaperColors) {
    Text("Conversations in ${mailbox.name} are deleted forever after 30 days.",
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), color = colors.ink3)
}

@Composable
internal fun ErrorNotice(
    err: String, colors: PaperColors, scope: CoroutineScope, mailbox: Mailbox,
    cursor: MutableState<String?>, threads: MutableState<List<MailThread>>, error: MutableState<String?>,
) {
    // Retry reloads the first page through refreshMailbox and passes it a fresh holder, because no
    // pull indicator needs ending from here.
    Banner(Icons.Outlined.Inbox, err, colors.danger, colors.dangerTint, Modifier.padding(12.dp),
        trailing = {
            TextButton(onClick = { scope.launch { refreshMailbox(mailbox, cursor, threads, error, mutableStateOf(false)) } }) { Text("Retry") }
        })
}

@Composable
internal fun OutboxFailedNotice(colors: PaperColors) {
    // The count comes from MailOutbox at each composition, so the text follows its current failure
    // count.
    Banner(Icons.Outlined.Inbox, "${MailOutbox.failedCount} message(s) couldn't be sent.",
        colors.danger, colors.dangerTint, Modifier.padding(12.dp),
        trailing = { ComposableSingletonsMailListScreenKt.`lambda-13`(this) })
}

/** A send queued on this device: retry a failed one, edit or discard it. */
@Composable
internal fun LocalOutboxRow(item: OutboxItem) {
    val p = paper()
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(item.draft.subject.ifBlank { "(no subject)" }, color = p.ink, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text("To " + item.draft.to.joinToString { it.display }, color = p.ink2, maxLines = 1)
        // A failed item shows its error, or an empty reason when it has none; any other item shows
        // that it is waiting.
        Text(if (item.failed) "Failed: ${item.error.orEmpty()}" else "Waiting to send", color = if (item.failed) p.danger else p.ink3)
        Row {
            // Retry appears only for a failed send; the edit and discard buttons are shown in
            // every case.
            if (item.failed) TextButton(onClick = { MailOutbox.retry(item.clientId) }) { Text("Retry") }
            TextButton(onClick = { MailNav.editQueued(item.clientId) }) { ComposableSingletonsMailListScreenKt.`lambda-21`(this) }
            TextButton(onClick = { MailOutbox.remove(item.clientId) }) { Text("Discard", color = p.ink2) }
        }
    }
    HorizontalDivider(color = p.border)
}

/** A send the server holds (undo window or scheduled); [onAction] cancels it. */
@Composable
internal fun ServerOutboxRow(item: ServerOutboxItem, onAction: () -> Unit) {
    val p = paper()
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(item.subject.ifBlank { "(no subject)" }, color = p.ink, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text("To " + item.to.joinToString(), color = p.ink2, maxLines = 1)
            // releaseMs is shown as a full time, labelled as scheduled or as the end of the
            // sending window.
            Text((if (item.scheduled) "Scheduled for " else "Sending at ") + fullTime(item.releaseMs), color = p.ink3)
        }
        TextButton(onClick = onAction) { Text("Cancel") }
    }
    HorizontalDivider(color = p.border)
}

/** Cancel a server-held send and reopen it in Compose. */
internal fun ServerOutboxAction(scope: CoroutineScope, item: ServerOutboxItem, serverOutbox: MutableState<List<ServerOutboxItem>>) {
    // The row is removed only after cancelSend returns. Any exception becomes a toast and leaves
    // the list as it was. bumpLocal reruns the screen's reload effect, which refetches the outbox.
    scope.launch {
        try {
            MailApi.cancelSend(item.outboxId)
            serverOutbox.value = serverOutbox.value.filterNot { it.outboxId == item.outboxId }
            MailNav.toast("Send cancelled. The message is in Drafts.")
            MailRepo.bumpLocal()
        } catch (e: Throwable) {
            MailNav.toast(e.message ?: "Couldn't cancel.")
        }
    }
}

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.OutboxEmpty() {
    ComposableSingletonsMailListScreenKt.`lambda-14`(this)
}

@Composable
internal fun LoadingRow(colors: PaperColors) {
    // Full-width spinner for the first load; LoadMoreRow below is the smaller one shown while a
    // further page loads.
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = colors.green)
    }
}

@Composable
internal fun EmptyMailboxRow(mailbox: Mailbox) {
    EmptyState(mailboxIcon(mailbox), "Nothing in ${mailbox.name}")
}

@Composable
internal fun LoadMoreRow(colors: PaperColors) {
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(24.dp), color = colors.green, strokeWidth = 2.dp)
    }
}

/** One thread row of the list: tap opens (or toggles in selection mode), long-press selects. */
@Composable
internal fun ThreadRow(
    index: Int, threads: List<MailThread>, selected: SnapshotStateList<String>, selecting: Boolean,
    mailbox: Mailbox, scope: CoroutineScope, threadsState: MutableState<List<MailThread>>,
    cursorState: MutableState<String?>, inTrash: Boolean,
    confirmForever: MutableState<List<String>?>, snoozeFor: MutableState<List<String>?>,
) {
    // index must be a valid position in threads.
    val t = threads[index]
    val isSel = t.id in selected
    val p = paper()
    // Swipes run the actions picked in settings (right = swipeStart, left = swipeEnd); the row
    // springs back and the list itself drops or updates the thread.
    val latest = rememberUpdatedState(t)
    // The callback reads latest, not t, so a remembered swipe state always acts on the thread
    // currently in this row. ToggleRead passes t.unread as the new read value, so an unread thread
    // becomes read and a read one becomes unread. Flag passes the opposite of t.flagged. The final
    // false refuses every dismiss.
    val swipe = rememberSwipeToDismissBoxState(confirmValueChange = { v ->
        val t = latest.value
        val action = when (v) {
            SwipeToDismissBoxValue.StartToEnd -> MailPrefs.swipeStart
            SwipeToDismissBoxValue.EndToStart -> MailPrefs.swipeEnd
            SwipeToDismissBoxValue.Settled -> SwipeAction.None
        }
        val ids = listOf(t.id)
        when (action) {
            SwipeAction.None -> {}
            SwipeAction.Archive -> mailListScreenDoArchive(scope, threadsState, mailbox, cursorState, ids)
            SwipeAction.Delete -> mailListScreenDoDelete(inTrash, scope, confirmForever, threadsState, mailbox, cursorState, ids)
            SwipeAction.Snooze -> snoozeFor.value = ids
            SwipeAction.ToggleRead -> mailListScreenDoRead(mailbox, scope, threadsState, cursorState, ids, t.unread)
            SwipeAction.Flag -> mailListScreenDoFlag(mailbox, scope, threadsState, cursorState, ids, !t.flagged)
        }
        false
    })
    // Each swipe direction is off in selection mode and whenever its setting is SwipeAction.None.
    SwipeToDismissBox(
        state = swipe,
        enableDismissFromStartToEnd = !selecting && MailPrefs.swipeStart != SwipeAction.None,
        enableDismissFromEndToStart = !selecting && MailPrefs.swipeEnd != SwipeAction.None,
        backgroundContent = {
            val toEnd = swipe.dismissDirection == SwipeToDismissBoxValue.StartToEnd
            Box(Modifier.fillMaxSize().background(p.greenTint).padding(horizontal = 24.dp),
                contentAlignment = if (toEnd) Alignment.CenterStart else Alignment.CenterEnd) {
                // The action label shows only while a drag is under way, on the side the row is
                // moving towards.
                if (swipe.dismissDirection != SwipeToDismissBoxValue.Settled)
                    SwipeActionLabel(if (toEnd) MailPrefs.swipeStart else MailPrefs.swipeEnd)
            }
        },
    ) {
        Box(Modifier.background(p.bg)) {
            // onToggle adds the id when the row is not selected and removes it when it is.
            ThreadRow(t, isSel, selecting,
                onOpen = { MailNav.openThread(t.id) },
                onToggle = { if (isSel) selected.remove(t.id) else selected.add(t.id) },
                onFlag = { mailListScreenDoFlag(mailbox, scope, threadsState, cursorState, listOf(t.id), !t.flagged) },
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ThreadRow(
    t: MailThread, isSelected: Boolean, selecting: Boolean,
    onOpen: () -> Unit, onToggle: () -> Unit, onFlag: () -> Unit,
) {
    val p = paper()
    // Unread threads use bold for their names, time and subject.
    val weight = if (t.unread) FontWeight.Bold else FontWeight.Normal
    // In selection mode a tap toggles the row, otherwise it opens the thread. A long press always
    // toggles, which is how selection starts.
    Row(
        Modifier.fillMaxWidth()
            .background(if (isSelected) p.greenTint else Color.Transparent)
            .combinedClickable(onClick = { if (selecting) onToggle() else onOpen() }, onLongClick = onToggle)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tapping the avatar toggles selection even outside selection mode, so it also starts
        // selecting.
        Box(Modifier.clickable(onClick = onToggle)) { MailAvatar(t.from, 40.dp, isSelected) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Falls back to the sender when the thread lists no participants; the account
                // address is passed so the user's own address can be treated apart.
                val names = participantNames(t.participants.ifEmpty { listOf(t.from) }, MailRepo.account?.address)
                // The message count is added only above one, so a three-message thread reads
                // "names  3".
                Text(names + if (t.messageCount > 1) "  ${t.messageCount}" else "", Modifier.weight(1f),
                    color = p.ink, fontWeight = weight, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(relTime(t.lastDateMs), color = if (t.unread) p.ink else p.ink3, fontWeight = weight)
            }
            Text(t.subject.ifBlank { "(no subject)" }, color = p.ink, fontWeight = weight, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(t.snippet, Modifier.weight(1f), color = p.ink2, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (t.hasAttachments) Icon(Icons.Filled.Attachment, "Attachment", Modifier.size(16.dp), tint = p.ink3)
                // The flag icon is tinted red-like (danger) when flagged and border-coloured
                // otherwise, and its description names the action a tap will do.
                IconButton(onClick = onFlag, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Filled.Flag, if (t.flagged) "Unflag" else "Flag", Modifier.size(18.dp),
                        tint = if (t.flagged) p.danger else p.border)
                }
            }
        }
    }
    HorizontalDivider(color = p.border, modifier = Modifier.height(1.dp))
}
