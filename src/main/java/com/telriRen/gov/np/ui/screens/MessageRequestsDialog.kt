/*
 * Shows the pending message requests as a full-screen dialog: a close row above a body that is
 * given ChatSafety.requests, the router, the colours, the dismiss callback and a coroutine scope.
 * The caller owns visibility and hides the dialog through onDismiss.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.rememberChatColors

/** Full-screen dialog listing pending message requests (open, accept or delete each). */
@Composable
internal fun MessageRequestsDialog(router: Router, onDismiss: () -> Unit) {
    val colors = rememberChatColors()
    // The scope belongs to the dialog's composition, so work the body launches with it is
    // cancelled once the dialog is removed.
    val scope = rememberCoroutineScope()
    // Turning off the platform width lets fillMaxSize below cover the whole screen; a system
    // dismiss request such as back also calls onDismiss.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(colors.bg)) {
            Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The close button and the system dismiss request share this one callback.
                IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = null, tint = colors.ink) }
                Text(nl("Message requests", "सन्देश अनुरोध"), color = colors.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
            // Opening a request closes the dialog (the chat screen takes over).
            MessageRequestsBody(ChatSafety.requests, router, colors, onDismiss, scope)
        }
    }
}
