package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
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
    // Every item closes the menu first. Snooze and Move only raise a flag, so the caller shows
    // their dialogs.
    DropdownMenuItem(
        text = SnoozeLabel,
        onClick = { menuState.value = false; snoozeState.value = true },
        leadingIcon = SnoozeIcon,
    )

    DropdownMenuItem(
        text = Mark_as_unreadLabel,
        onClick = { menuState.value = false; closeAnd(scope, menuTwoAction(threadId)) },
        leadingIcon = Mark_as_unreadIcon,
    )

    // The flag flips locally before the action launches, so the label and icon update at once. The
    // action gets the new value.
    DropdownMenuItem(
        text = { FlaggedIconLabel(flaggedState.value) },
        onClick = {
            menuState.value = false
            val next = !flaggedState.value
            flaggedState.value = next
            scope.launch { flagToggleAction(threadId, next) }
        },
        leadingIcon = { FlaggedMenuLabel(flaggedState.value) },
    )

    DropdownMenuItem(
        text = MoveLabel,
        onClick = { menuState.value = false; moveState.value = true },
        leadingIcon = MoveIcon,
    )
    // The second argument is true when the thread is already in junk. A null mailbox gives false.
    DropdownMenuItem(
        text = { MoveIconLabel(from) },
        onClick = { menuState.value = false; closeAnd(scope, JunkAction(threadId, from?.role == "junk")) },
        leadingIcon = report_spamIcon,
    )

    // Shown only in the snoozed mailbox. Hidden when from is null.
    if (from?.role == "snoozed") {
        DropdownMenuItem(
            text = MailLabel,
            onClick = { menuState.value = false; closeAnd(scope, SnoozedItemAction(this, threadId)) },
            leadingIcon = MailIcon,
        )
    }
}
