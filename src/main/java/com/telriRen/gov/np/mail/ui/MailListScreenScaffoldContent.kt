/*
 * Lays out the mail list screen as a Scaffold whose top bar, bottom bar and floating button follow
 * selection mode, with the body wrapped in pull-to-refresh. The caller owns every state holder.
 * This function only hands the same MutableState objects and the selection list down to the bar
 * and body composables, so a write made by any child is seen by the others on recomposition.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

import com.telriRen.gov.np.mail.MailThread
import com.telriRen.gov.np.mail.Mailbox
import com.telriRen.gov.np.mail.ServerOutboxItem
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun MailListScreenScaffoldContent(
    p: PaperColors,
    selecting: Boolean,
    threads: MutableState<List<MailThread>>,
    selected: SnapshotStateList<String>,
    inTrash: Boolean,
    scope: CoroutineScope,
    mailbox: Mailbox,
    cursor: MutableState<String?>,
    confirmForever: MutableState<List<String>?>,
    snoozeFor: MutableState<List<String>?>,
    moveFor: MutableState<List<String>?>,
    drawer: DrawerState,
    listState: LazyListState,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    isOutbox: Boolean,
    serverOutbox: MutableState<List<ServerOutboxItem>>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
) {
    // Only the top bar gets the thread list, the selection, the three dialog holders
    // (confirmForever, snoozeFor, moveFor) and the drawer. The bottom bar sees just the selecting
    // flag, and the button gets that flag plus listState.
    Scaffold(
        topBar = { MailListScreenTopBar(selecting, p, threads, selected, inTrash, scope, mailbox, cursor, confirmForever, snoozeFor, moveFor, drawer) },
        bottomBar = { MailListScreenBottomBar(selecting) },
        floatingActionButton = { MailListScreenFab(selecting, p, listState) },
        containerColor = p.bg,
        content = { pad->
            PullToRefreshBox(isRefreshing=refreshing.value, onRefresh={
                // Show the indicator right away, then reload the list in the background
                refreshing.value = true
                scope.launch {
                    // The refreshing holder is handed to refreshMailbox, and nothing here clears
                    // it, so the indicator stays up until that call changes it.
                    refreshMailbox(mailbox, cursor, threads, error, refreshing)
                }
            }, modifier=Modifier.padding(pad).fillMaxSize()) {
                // The body also gets serverOutbox and both loading flags, but not moveFor or the
                // drawer.
                MailListScreenBodyPullToRefreshBox(listState, mailbox, isOutbox, p, error, scope, cursor, threads, serverOutbox, loading, selected, selecting, inTrash, confirmForever, snoozeFor, loadingMore)
            }
        }
    )
}
