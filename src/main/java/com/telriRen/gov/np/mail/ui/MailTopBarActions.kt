/*
 * Lays out the thread reader's top-bar actions in this order: archive, delete, an overflow button,
 * the dropdown menu, then the global items. Everything here only reads from.role or sets state to
 * true, and the actual work goes through closeAnd with the given scope. The dropdown's visibility
 * follows menuState, which the overflow button sets and dismissal clears.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.mail.Mailbox
import com.telriRen.gov.np.ui.components.GlobalItems
import com.telriRen.gov.np.ui.components.LocalRouter
import com.telriRen.gov.np.ui.theme.PaperColors
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RowScope.MailTopBarActions(
    from: Mailbox?,
    threadId: String,
    scope: CoroutineScope,
    confirmForeverState: MutableState<Boolean>,
    menuState: MutableState<Boolean>,
    snoozeState: MutableState<Boolean>,
    flaggedState: MutableState<Boolean>,
    moveState: MutableState<Boolean>,
    colors: PaperColors,
) {
    // The archive button is hidden when the thread is already in the archive. A null from still
    // shows it.
    if (from?.role != "archive") {
        IconButton(onClick = { closeAnd(scope, ArchiveThreadAction(threadId, from)::run) }) {
            Icon(Icons.Filled.Archive, contentDescription = "Archive")
        }
    }
    // In trash or junk, a click only sets confirmForeverState to true and deletes nothing yet.
    // Anywhere else, the delete action runs at once through closeAnd.
    IconButton(
        onClick = {
            // In trash or junk, deleting asks for confirmation first
            val forever = from?.role == "trash" || from?.role == "junk"
            if (forever) confirmForeverState.value = true
            else closeAnd(scope, DeleteThreadAction(threadId, from)::run)
        },
    ) {
        // This uses the same trash-or-junk test as the click handler, so the icon matches what a
        // click will do.
        val forever = from?.role == "trash" || from?.role == "junk"
        if (forever) DeleteIconContent(forever)() else DeleteIconContent(false)()
    }
    IconButton(onClick = { menuState.value = true }) {
        ComposableSingletonsMailReaderScreenKt22.content()
    }

    DropdownMenu(expanded = menuState.value, onDismissRequest = { menuState.value = false }) {
        MailDropdownMenuContent(from, menuState, snoozeState, threadId, scope, flaggedState, moveState)
    }

    // The global items are added only when a router is provided through LocalRouter. Otherwise
    // they are skipped.
    LocalRouter.current?.let { GlobalItems(it, colors.ink, false, true) }
}
