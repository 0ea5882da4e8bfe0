/*
 * Invoking it sets this message's id entry in the shared expanded map to true, which recomposes
 * any composable reading that key.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telriRen.gov.np.mail.MailMessage

class ExpandMessageAction(
    private val expanded: SnapshotStateMap<String, Boolean>,
    private val message: MailMessage

) : () -> Unit {
    override fun invoke() { expanded[message.id] = true }
}
