/*
 * Shows a confirm sheet, picked by the which string, for lifting a block or a restriction on a
 * peer. Dismissing or confirming sets safetySheet to null, and the caller reads that value to
 * close the sheet. On confirm, the action then runs in the given scope: UnblockInChat for an
 * unblock, or ChatSafety.unrestrict scoped to this chat's id for an unrestrict.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.SafetyConfirmSheet
import com.telriRen.gov.np.ui.chat.SafetyCopy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Confirm sheets for unblocking and unrestricting a peer; any other sheet value just closes the sheet. */
internal class UnblockUnrestrictSheet(
    private val peerLabel: String,
    private val which: String,
    private val safetySheet: MutableState<String?>,
    private val scope: CoroutineScope,
    private val t: ChatRowModel,
    private val chatId: String,
) {
    @Composable
    operator fun invoke() {
        val peer = peerLabel
        when (which) {
            "unblock" -> SafetyConfirmSheet(SafetyCopy.unblockTitle(peer), listOf(SafetyCopy.unblockBody), nl("Unblock", "अनब्लक गर्नुहोस्"), false, { safetySheet.value = null }) {
                safetySheet.value = null
                // The sheet value is cleared before the launch, so the sheet closes without
                // waiting for the launched work.
                scope.launch { UnblockInChat(t, chatId)() }
            }
            "unrestrict" -> SafetyConfirmSheet(SafetyCopy.unrestrictTitle(peer), listOf(SafetyCopy.unrestrictBody), nl("Unrestrict", "सीमामुक्त गर्नुहोस्"), false, { safetySheet.value = null }) {
                safetySheet.value = null
                // A null result from unrestrict skips Connections.notify.
                scope.launch { ChatSafety.unrestrict(t.peerId, arrayOf(chatId))?.let { Connections.notify(it) } }
            }
            else -> LaunchedEffect(which) { safetySheet.value = null }
        }
    }
}
