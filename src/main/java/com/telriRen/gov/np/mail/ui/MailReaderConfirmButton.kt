/*
 * A Delete button for a confirmation prompt. A click resets confirmForever, then hands closeAnd
 * the deletion of this one thread from the given mailbox on the scope.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.mail.Mailbox
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun MailReaderConfirmButton(
    confirmForever: MutableState<Boolean>,
    threadId: String,
    from: Mailbox?,
    scope: CoroutineScope,
    p: PaperColors,
) {
    // The flag is cleared before deletion is queued.
    TextButton(onClick = {
        confirmForever.value = false
        closeAnd(scope) { MailActions.delete(listOf(threadId), from) }
    }) { Text("Delete", color = p.danger) }
}
