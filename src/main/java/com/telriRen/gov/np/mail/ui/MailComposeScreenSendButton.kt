/*
 * Binds a send-at time and the compose screen's state into a composable lambda that draws a Send
 * text button. A click hands everything to mailComposeScreenSend and then clears the pending
 * no-subject confirmation.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.TextFieldValue
import com.telriRen.gov.np.mail.MailAddr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * @param at send-at time; a negative value sends immediately.
 */
internal class MailComposeScreenSendButton(
    private val at: Long,
    private val to: SnapshotStateList<MailAddr>,
    private val cc: SnapshotStateList<MailAddr>,
    private val bcc: SnapshotStateList<MailAddr>,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val pendingInput: SnapshotStateMap<String, String>,
    private val subject: MutableState<String>,
    private val confirmNoSubject: MutableState<Long?>,
    private val atts: SnapshotStateList<PendingAtt>,
    private val saveLock: Mutex,
    private val seed: ComposeSeed,
    private val localKey: String,
    private val body: MutableState<TextFieldValue>,
    private val draftId: MutableState<String?>,
    private val closed: MutableState<Boolean>
) : @Composable () -> Unit {
    /**
     * This is called as composable content, so it must run inside a composition, and each
     * recomposition rebuilds the button from the same held state.
     */
    @Composable
    override fun invoke() {
        // A negative send-at time becomes null here: at = -1 passes null, while at = 0 or any
        // later time passes through unchanged. mailComposeScreenSend sees confirmNoSubject as it
        // was at click time, because it is reset to null only after that call returns.
        TextButton(onClick = {
        mailComposeScreenSend(to, cc, bcc, scope, sending, pendingInput, subject, confirmNoSubject, atts, saveLock, seed, localKey, body, draftId, closed, at.takeIf { it >= 0 })
        confirmNoSubject.value = null
        }) { Text("Send") }
    }
}
