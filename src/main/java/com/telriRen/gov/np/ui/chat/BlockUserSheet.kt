package com.telriRen.gov.np.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.nl
import kotlinx.coroutines.launch

/** Confirm sheet that blocks the author of [target] through [ChatSafety.block]; [onBlocked] runs once the block went through, then the sheet closes. */
@Composable
fun BlockUserSheet(target: ReportTarget, onDismiss: () -> Unit, onBlocked: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    SafetyConfirmSheet(
        SafetyCopy.blockTitle(target.who),
        listOf(SafetyCopy.blockBody, SafetyCopy.blockFollowNote),
        nl("Block", "ब्लक गर्नुहोस्"),
        true,
        onDismiss,
    ) {
        scope.launch {
            val error = ChatSafety.block(target.authorId.orEmpty(), listOfNotNull(target.peer).toTypedArray())
            if (error == null) onBlocked() else Connections.notify(error)
            onDismiss()
        }
    }
}
