/*
 * Packs the compose screen's state holders into one object that can serve as a (Long) -> Unit
 * callback, so a caller that supplies only a Long still reaches mailComposeScreenBody with the
 * full screen state. The object keeps references to the MutableState and snapshot collections, so
 * each call works on their current contents.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.TextFieldValue
import com.telriRen.gov.np.mail.MailAddr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Captures the compose screen's state and forwards each received value
 * to the screen's handler.
 */
internal class MailComposeScreenLambda1(
    private val sending: MutableState<Boolean>,
    private val to: SnapshotStateList<MailAddr>,
    private val cc: SnapshotStateList<MailAddr>,
    private val bcc: SnapshotStateList<MailAddr>,
    private val scope: CoroutineScope,
    private val subject: MutableState<String>,
    private val pendingInput: SnapshotStateMap<String, String>,
    private val confirmNoSubject: MutableState<Long?>,
    private val body: MutableState<TextFieldValue>,
    private val atts: SnapshotStateList<PendingAtt>,
    private val saveLock: Mutex,
    private val seed: ComposeSeed,
    private val localKey: String,
    private val draftId: MutableState<String?>,
    private val closed: MutableState<Boolean>,
    private val confirmDiscard: MutableState<Boolean>
) : (Long) -> Unit {
    /**
     * Arguments go out in constructor order, with the received Long added last. Nothing is read or
     * changed here, so the handler sees the state as it is at call time.
     */
    override fun invoke(it: Long) {
        mailComposeScreenBody(sending, to, cc, bcc, scope, subject, pendingInput, confirmNoSubject, body, atts, saveLock, seed, localKey, draftId, closed, confirmDiscard, it)
    }
}
