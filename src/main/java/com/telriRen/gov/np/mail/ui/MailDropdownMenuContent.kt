/*
 * Builds the overflow menu items for a mail thread inside a dropdown column. Every item's click
 * first sets menuState to false so the menu closes. It then either sets a shared state flag
 * (snoozeState or moveState) to true for code that watches it, or starts work on the thread
 * through closeAnd or scope.launch. The mailbox role in from changes what is shown: "junk" changes
 * the spam item, and "snoozed" adds an unsnooze item.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.OutlinedFlag
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailRepo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.mail.Mailbox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.MailDropdownMenuContent(
    from: Mailbox?,
    menuState: MutableState<Boolean>,
    snoozeState: MutableState<Boolean>,
    threadId: String,
    scope: CoroutineScope,
    flaggedState: MutableState<Boolean>,
    moveState: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = ComposableSingletonsMailReaderScreenKt23.content,
        onClick = { menuState.value = false; snoozeState.value = true },
        leadingIcon = ComposableSingletonsMailReaderScreenKt24.content,
    )

    DropdownMenuItem(
        text = ComposableSingletonsMailReaderScreenKt25.content,
        onClick = { menuState.value = false; closeAnd(scope) { MailRepo.markThreadUnread(threadId) } },
        leadingIcon = ComposableSingletonsMailReaderScreenKt26.content,
    )

    // The flag is toggled optimistically: flaggedState changes at once, so the label and icon flip
    // before MailRepo.setFlagged runs in scope. For example, an unflagged thread shows the filled
    // Flag icon with FlagLabel(true). After a click it becomes flagged and shows the OutlinedFlag
    // icon.
    DropdownMenuItem(
        text = { FlagLabel(!flaggedState.value).Content() },
        onClick = {
            menuState.value = false
            val next = !flaggedState.value
            flaggedState.value = next
            scope.launch { MailRepo.setFlagged(threadId, next) }
        },
        leadingIcon = { Icon(if (flaggedState.value) Icons.Filled.OutlinedFlag else Icons.Filled.Flag, null) },
    )

    DropdownMenuItem(
        text = ComposableSingletonsMailReaderScreenKt2.content,
        onClick = { menuState.value = false; moveState.value = true },
        leadingIcon = ComposableSingletonsMailReaderScreenKt3.content,
    )
    // One test on from?.role both picks the label and sets the boolean passed to MailActions.spam.
    // A "junk" thread reads "Not spam" and passes true. Any other role, or a null from, reads
    // "Report spam" and passes false.
    DropdownMenuItem(
        text = { Text(if (from?.role == "junk") "Not spam" else "Report spam") },
        onClick = { menuState.value = false; closeAnd(scope) { MailActions.spam(listOf(threadId), from?.role == "junk") } },
        leadingIcon = ComposableSingletonsMailReaderScreenKt4.content,
    )

    // This item appears only in a snoozed mailbox. A null from hides it.
    if (from?.role == "snoozed") {
        DropdownMenuItem(
            text = ComposableSingletonsMailReaderScreenKt5.content,
            onClick = { menuState.value = false; closeAnd(scope) { MailApi.unsnooze(threadId) } },
            leadingIcon = ComposableSingletonsMailReaderScreenKt6.content,
        )
    }
}
