/*
 * Renders a reply control for one story that switches among three states: a connect prompt, a sent
 * confirmation, or a text field with a send button. Most state is keyed on the video id or author
 * id, so opening another story clears the draft, error and sent flags. The send button launches a
 * coroutine that calls JhalakApi.replyToStory. Success moves the bar to the sent state, a
 * NotConnectedException moves it to the connect prompt, and any other failure shows its message
 * above the field.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.launch

// Reply bar under a story: shows the follow prompt, the sent notice, or the reply field.
@Composable
internal fun ReplyBar(router: Router, video: JhalakApi.Video, author: JhalakApi.Person, onFocus: (Boolean) -> Unit) {
    // Coroutines launched here are tied to this composition and are cancelled when the bar leaves
    // it.
    val scope = rememberCoroutineScope()
    var text by remember(video.id) { mutableStateOf("") }
    // Unlike its neighbours this flag has no key, so a send still in flight keeps the button
    // disabled after the video changes, until that coroutine resets it.
    var sending by remember { mutableStateOf(false) }
    var error by remember(video.id) { mutableStateOf<String?>(null) }
    // Keyed on the author rather than the video, so the connect prompt persists across stories by
    // the same author and clears for a different author.
    var needsConnect by remember(author.user_id) { mutableStateOf(false) }
    var sent by remember(video.id) { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    if (needsConnect) {
        // When the author's id is already in Connections.requested, the follow button reads
        // Requested and is disabled.
        val alreadyRequested = Connections.requested.contains(author.user_id)
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.14f)).padding(12.dp)) {
            Text("Connect to reply", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("Story replies go to chat. You can message ${author.displayName} once one of you accepts the other's follow request.",
                color = Jx.onDark2, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Following does not reset needsConnect, so the prompt stays on screen until the
                // author changes.
                Button(onClick = { scope.launch { Connections.follow(author.user_id) } }, enabled = !alreadyRequested,
                    colors = ButtonDefaults.buttonColors(containerColor = Jx.green)) {
                    Text(if (alreadyRequested) "Requested" else "Follow")
                }
                TextButton(onClick = { router.openPerson(author.user_id) }) { Text("See profile", color = Color.White) }
            }
        }
    } else if (sent) {
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(999.dp))
            .background(Color.White.copy(alpha = 0.14f)).padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The weight takes the remaining width, which pushes the Open chat button to the right
            // end.
            Text("Reply sent to chat", color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = { router.openChat(author.user_id) }) { Text("Open chat", color = Color.White) }
        }
    } else {
        Column {
            error?.let {
                Text(it, color = Color(0xFFFFB4B4), fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp, bottom = 4.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The draft is capped at 1000 characters, so pasting 1200 characters keeps only
                // the first 1000.
                OutlinedTextField(value = text, onValueChange = { text = it.take(1000) },
                    modifier = Modifier.weight(1f).onFocusChanged { onFocus(it.isFocused) }, singleLine = true,
                    placeholder = { Text("Reply to ${author.displayName.substringBefore(' ')}", color = Jx.onDark2) },
                    shape = RoundedCornerShape(999.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                        cursorColor = Color.White, focusedBorderColor = Color.White,
                        unfocusedBorderColor = Color.White.copy(alpha = 0.5f)))
                IconButton(onClick = {
                    scope.launch {
                        // This rechecks the enabled condition inside the coroutine, so a second
                        // tap queued before sending became true returns without sending twice.
                        if (sending || text.isBlank()) return@launch
                        sending = true; error = null
                        JhalakApi.replyToStory(video.id, text)
                            .onSuccess { sent = true; text = ""; focus.clearFocus(); onFocus(false) }
                            .onFailure {
                                // A null message leaves error null, so no error text appears.
                                if (it is JhalakApi.NotConnectedException) needsConnect = true
                                else error = it.message
                            }
                        // This runs after either outcome, which re-enables the button once the
                        // reply call returns.
                        sending = false
                    }
                }, enabled = text.isNotBlank() && !sending) {
                    Icon(Icons.Default.Send, contentDescription = "Send reply", tint = Color.White)
                }
            }
        }
    }
}
