/*
 * Shows a sheet that confirms unblocking or unrestricting one person, with text chosen by the
 * blocked flag. Dismissing or confirming clears the pending target, and confirming then runs the
 * undo in the given scope.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.SafetyConfirmSheet
import com.telriRen.gov.np.ui.chat.SafetyCopy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AccountsDialogSheet(p: ChatSafety.PersonCard, blocked: Boolean, confirmDelegate: MutableState<ChatSafety.PersonCard?>, scope: CoroutineScope) {
    // Falls back to "@" plus the handle when the display name is blank.
    val nm = p.displayName.ifBlank { "@" + p.handle }
    val title = if (blocked) SafetyCopy.unblockTitle(nm) else SafetyCopy.unrestrictTitle(nm)
    val body = listOf(if (blocked) SafetyCopy.unblockBody else SafetyCopy.unrestrictBody)
    val verb = if (blocked) nl("Unblock", "अनब्लक गर्नुहोस्") else nl("Unrestrict", "सीमामुक्त गर्नुहोस्")
    SafetyConfirmSheet(title, body, verb, false,
        {
            confirmDelegate.value = null
        },
        {
            confirmDelegate.value = null
            // The target is cleared before the launch, so the sheet closes without waiting for the
            // call.
            scope.launch {
                val msg = if (blocked) ChatSafety.unblock(p.userId, arrayOf(p.publicId))
                else ChatSafety.unrestrict(p.userId, arrayOf(p.publicId))
                if (msg != null) Connections.notify(msg)
            }
        })
}
