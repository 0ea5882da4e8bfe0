package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.effects.SendFx

/* The chat thread's small sheets: send with an effect, forward a message, message info. */

/** Pick a send effect for the draft [preview]; picking sends, dismissing leaves the draft. */
@Composable
fun SendEffectSheet(preview: String, onPick: (SendFx) -> Unit, onDismiss: () -> Unit) {
    val c = LocalChatColors.current
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = c.elevated,
        title = { Text(nl("Send with effect", "इफेक्टसहित पठाउनुहोस्"), color = c.ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(preview, color = c.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
                SendFx.entries.forEach { fx ->
                    Column(Modifier.fillMaxWidth().clickable { onPick(fx) }.padding(vertical = 8.dp)) {
                        Text(fx.label, color = c.ink, fontWeight = FontWeight.SemiBold)
                        Text(fx.hint, color = c.faint, fontSize = 12.sp)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(nl("Cancel", "रद्द गर्नुहोस्"), color = c.muted) } },
    )
}

/** Forward the message [preview] to one of [targets]. */
@Composable
fun ForwardSheet(targets: List<ChatRowModel>, preview: String, onForwardTo: (ChatRowModel) -> Unit, onDismiss: () -> Unit) {
    val c = LocalChatColors.current
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = c.elevated,
        title = { Text(nl("Forward to…", "फरवार्ड गर्नुहोस्…"), color = c.ink) },
        text = {
            Column {
                Text(preview, color = c.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(targets) { t ->
                        Text(
                            t.name,
                            Modifier.fillMaxWidth().clickable { onForwardTo(t) }.padding(vertical = 10.dp),
                            color = c.ink,
                        )
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(nl("Cancel", "रद्द गर्नुहोस्"), color = c.muted) } },
    )
}

/** Details of one message: who sent it, when, and its delivery state. */
@Composable
fun MessageInfoSheet(msg: ChatMsg, senderName: String, onDismiss: () -> Unit) {
    val c = LocalChatColors.current
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = c.elevated,
        title = { Text(nl("Message info", "सन्देश विवरण"), color = c.ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(msg.text, color = c.ink, maxLines = 6, overflow = TextOverflow.Ellipsis)
                Text(nl("From: ", "पठाउने: ") + senderName, color = c.muted)
                Text(nl("Sent: ", "पठाइएको: ") + fullTimeLabel(msg.ts), color = c.muted)
                if (!msg.incoming) Text(nl("Status: ", "स्थिति: ") + msg.status.name, color = c.muted)
                if (msg.encrypted) Text(nl("End-to-end encrypted", "एन्ड-टु-एन्ड इन्क्रिप्टेड"), color = c.faint)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(nl("Close", "बन्द गर्नुहोस्"), color = c.accent) } },
    )
}
