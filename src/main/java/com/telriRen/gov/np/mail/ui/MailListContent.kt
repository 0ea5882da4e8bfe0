/*
 * Builds the scrollable rows of one mailbox screen from state holders handed in by the caller,
 * reading each holder's current value while the list content is built. invoke lays out a full-size
 * LazyColumn and passes its scope to populate. populate adds rows in a fixed order: notices first,
 * then the outbox rows or a loading or empty placeholder, then the thread rows, and a trailing
 * load-more row last. Every row gets a fixed or id-based key so rows keep their identity when the
 * lists change.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.mail.MailThread
import com.telriRen.gov.np.mail.Mailbox
import com.telriRen.gov.np.mail.ServerOutboxItem

/**
 * Renders the scrollable body of [MailListScreen]: the [LazyColumn] and
 * everything that can appear in it.
 */
internal class MailListContent(
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val mailbox: Mailbox,
    private val isOutbox: Boolean,
    private val colors: com.telriRen.gov.np.ui.theme.PaperColors,
    private val errorState: MutableState<String?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val cursorState: MutableState<String?>,
    private val threadsState: MutableState<List<MailThread>>,
    private val serverOutboxState: MutableState<List<ServerOutboxItem>>,
    private val loadingState: MutableState<Boolean>,
    private val selected: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    private val selecting: Boolean,
    private val inTrash: Boolean,
    private val confirmForeverState: MutableState<List<String>?>,
    private val snoozeForState: MutableState<List<String>?>,
    private val loadingMoreState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(boxScope: androidx.compose.foundation.layout.BoxScope) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            // Extra space below the last row.
            contentPadding = PaddingValues(bottom = 96.dp),
        ) {
            populate(this)
        }
    }

    /**
     * Notice rows come first, so they sit above all mail rows when they appear.
     */
    private fun populate(lazy: androidx.compose.foundation.lazy.LazyListScope) {
        if (com.telriRen.gov.np.mail.MailRepo.usingMock) {
            lazy.item(key = "mock") { MockNotice(colors) }
        }
        // Retention notice at the top of the trash and junk lists.
        if (mailbox.role == "trash" || mailbox.role == "junk") {
            lazy.item(key = "trashnote") { TrashNotice(mailbox, colors) }
        }
        // The error row exists only while errorState holds a message, and it also gets the cursor
        // and threads holders.
        errorState.value?.let { err ->
            lazy.item(key = "error") {
                ErrorNotice(err, colors, scope, mailbox, cursorState, threadsState, errorState)
            }
        }
        // Warning whenever any mail in the local outbox has failed.
        // Hidden on the outbox screen itself, which already shows
        // every queued item below.
        if (!isOutbox && com.telriRen.gov.np.mail.MailOutbox.failedCount > 0) {
            lazy.item(key = "outbox-failed") { OutboxFailedNotice(colors) }
        }
        if (isOutbox) {
            val items = com.telriRen.gov.np.mail.MailOutbox.items
            // The "q:" and "s:" prefixes keep local client ids and server outbox ids from
            // clashing, since keys must be unique within the LazyColumn.
            lazy.items(
                items.size,
                key = { "q:" + items[it].clientId },
            ) { LocalOutboxRow(items[it]) }
            val server = serverOutboxState.value
            lazy.items(
                server.size,
                key = { "s:" + server[it].outboxId },
            ) { idx ->
                val item = server[idx]
                ServerOutboxRow(item) { ServerOutboxAction(scope, item, serverOutboxState) }
            }
            // The placeholder shows only when both queues are empty; for example, with 0 local
            // items and 2 server items it is left out.
            if (items.isEmpty() &&
                serverOutboxState.value.isEmpty()
            ) {
                lazy.item(key = "outbox-empty") { OutboxEmpty() }
            }
        } else if (loadingState.value && threadsState.value.isEmpty()) {
            lazy.item(key = "loading") { LoadingRow(colors) }
        } else if (threadsState.value.isEmpty() && errorState.value == null) {
            lazy.item(key = "empty") { EmptyMailboxRow(mailbox) }
        }
        // Thread rows are added after the branch on every screen, the outbox included, whenever
        // threadsState holds any.
        val threads = threadsState.value
        lazy.items(
            threads.size,
            key = { threads[it].id },
        ) { ThreadRow(it, threads, selected, selecting, mailbox, scope, threadsState, cursorState, inTrash, confirmForeverState, snoozeForState) }
        // Added last, so the load-more row sits below every thread row while loadingMoreState is
        // true.
        if (loadingMoreState.value) {
            lazy.item(key = "more") { LoadMoreRow(colors) }
        }
    }
}
