/*
 * Renders the action icons and overflow menu for a mail list's selection inside a top bar row.
 * Most actions clear the selection and pass the selected ids to screen-level helpers with the
 * shared thread list, cursor and mailbox. Snooze and Move instead store the ids in caller-owned
 * states. Only the menu's open flag is local state.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DriveFileMove
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.OutlinedFlag
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material.icons.outlined.MarkEmailUnread
import androidx.compose.material.icons.outlined.Report
import androidx.compose.material.icons.outlined.SelectAll
import androidx.compose.material.icons.outlined.Snooze
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telriRen.gov.np.mail.MailThread
import com.telriRen.gov.np.mail.Mailbox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Top app bar actions that apply to the currently selected threads. */
@Composable
internal fun RowScope.MailListTopBarActions(
    selected: SnapshotStateList<String>,
    inTrash: Boolean,
    scope: CoroutineScope,
    threadsState: MutableState<List<MailThread>>,
    mailbox: Mailbox,
    cursorState: MutableState<String?>,
    confirmForeverState: MutableState<List<String>?>,
    anyUnread: Boolean,
    anyUnflagged: Boolean,
    snoozeForState: MutableState<List<String>?>,
    moveForState: MutableState<List<String>?>,
) {
    // Copied at each composition, so the click lambdas still hold the ids after selected.clear()
    // runs at the start of a handler.
    val ids = selected.toList()
    if (!inTrash) {
        IconButton(onClick = { selected.clear(); mailListScreenDoArchive(scope, threadsState, mailbox, cursorState, ids) }) {
            Icon(Icons.Outlined.Archive, contentDescription = "Archive")
        }
    }
    // The delete helper receives inTrash and the confirm-forever state along with the ids, so it
    // decides how the trash case is handled.
    IconButton(onClick = { selected.clear(); mailListScreenDoDelete(inTrash, scope, confirmForeverState, threadsState, mailbox, cursorState, ids) }) {
        Icon(if (inTrash) Icons.Outlined.DeleteForever else Icons.Outlined.Delete, contentDescription = "Delete")
    }
    // The same anyUnread flag picks both the icon and the direction passed to the helper, so the
    // icon and the action stay in step.
    IconButton(onClick = { selected.clear(); mailListScreenDoRead(mailbox, scope, threadsState, cursorState, ids, anyUnread) }) {
        Icon(if (anyUnread) Icons.Outlined.MarkEmailRead else Icons.Outlined.MarkEmailUnread, contentDescription = "Read/unread")
    }
    // Remembered so it survives recomposition; every menu item sets it back to false before
    // acting, which closes the menu.
    val menuOpenState = remember { mutableStateOf(false) }
    var isMenuOpen by menuOpenState
    IconButton(onClick = { isMenuOpen = true }) {
        Icon(Icons.Filled.MoreVert, contentDescription = "More")
    }
    DropdownMenu(
        expanded = isMenuOpen,
        onDismissRequest = { isMenuOpen = false },
    ) {
        DropdownMenuItem(
            text = { Text(if (anyUnflagged) "Flag" else "Unflag") },
            onClick = { isMenuOpen = false; selected.clear(); mailListScreenDoFlag(mailbox, scope, threadsState, cursorState, ids, anyUnflagged) },
            leadingIcon = {
                Icon(
                    if (anyUnflagged) Icons.Filled.Flag else Icons.Filled.OutlinedFlag,
                    contentDescription = null,
                )
            },
        )
        // Unlike the other actions, Snooze and Move keep the selection and only record the ids in
        // the caller's state.
        DropdownMenuItem(
            text = { Text("Snooze") },
            onClick = { isMenuOpen = false; snoozeForState.value = ids },
            leadingIcon = { Icon(Icons.Outlined.Snooze, contentDescription = null) },
        )
        DropdownMenuItem(
            text = { Text("Move to folder\u2026") },
            onClick = { isMenuOpen = false; moveForState.value = ids },
            leadingIcon = { Icon(Icons.AutoMirrored.Outlined.DriveFileMove, contentDescription = null) },
        )
        // Recomputed each composition from the mailbox role, so in the junk mailbox this item
        // reverses the spam mark and elsewhere it reports spam.
        val isSpam = mailbox.role == "junk"
        // The threads are dropped from the local list synchronously, and only then is the spam
        // call launched in scope.
        DropdownMenuItem(
            text = { Text(if (isSpam) "Not spam" else "Report spam") },
            onClick = { isMenuOpen = false; selected.clear(); mailListScreenDrop(threadsState, mailbox, cursorState, ids); scope.launch { MailActions.spam(ids, isSpam) } },
            leadingIcon = { Icon(Icons.Outlined.Report, contentDescription = null) },
        )
        // Adds every loaded thread to the selection.
        val onSelectAllClick = remember(threadsState) {
            {
                isMenuOpen = false
                val selectedIds = selected
                // Read at click time, so the latest loaded list is used even though the lambda is
                // rebuilt only when the threadsState object changes.
                val threads = threadsState.value
                for (thread in threads) {
                    val id = thread.id
                    // The contains check prevents duplicates. With [a] selected and threads a, b,
                    // c loaded, only b and c are appended, giving [a, b, c].
                    if (!selectedIds.contains(id)) {
                        selectedIds.add(id)
                    }
                }
            }
        }
        DropdownMenuItem(
            text = { Text("Select all") },
            onClick = onSelectAllClick,
            leadingIcon = { Icon(Icons.Outlined.SelectAll, contentDescription = null) },
        )
    }
}
