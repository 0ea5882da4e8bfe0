/*
 * Shows a bottom sheet of contact chats and sends the text staged in ShareToChat.pending to the
 * one the user picks and confirms. The sheet reads pending as Compose state. Contact rows load
 * once for each user id. Tapping a row only stores it in confirm, which brings up a dialog.
 * Confirming clears both confirm and pending, then sends the text and opens that chat in a
 * coroutine. Dismissing the sheet clears pending, while Cancel clears only confirm and leaves the
 * sheet open.
 */
package com.telriRen.gov.np.browser

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.ChatRowModel
import com.telriRen.gov.np.core.Chats
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.Realtime
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.ui.theme.paper

import java.util.UUID

import kotlinx.coroutines.launch

/**
 * Contact picker for the text staged in [ShareToChat.pending]. Nothing is shown
 * while nothing is staged or no user is signed in, and nothing is sent until the
 * user picks a contact and confirms.
 */
@Composable
fun ShareToChatSheet(router: Router) {
    val pending by ShareToChat.pending.collectAsState()
    // Copied into a local val because a delegated property cannot be smart-cast, so t is a
    // non-null String after the check below.
    val t = pending
    // The early return skips both the sheet and the dialog, so setting pending to null anywhere
    // closes the whole flow on the next recomposition.
    if (t == null || router.userId.isEmpty()) return

    val tokens = paper()
    // Gives the Send click a coroutine to run the send and navigation calls in.
    val scope = rememberCoroutineScope()

    // Starts empty, so the "No contacts yet." text shows until the load below finishes.
    var rows by remember { mutableStateOf<List<ChatRowModel>>(emptyList()) }
    /** The contact the user picked, awaiting an explicit confirm-before-send. */
    var confirm by remember { mutableStateOf<ChatRowModel?>(null) }

    // Contact chats only: AI rows, rows without a peer and bots (`bot.*`) are
    // not share targets. A failed load leaves the list empty.
    LaunchedEffect(router.userId) {
        // The effect is keyed on router.userId, so the load reruns only when the user id changes,
        // not on every recomposition.
        rows = runCatching {
            Chats.merged(router.userId).filter {
                !it.isAi && it.peerId.isNotBlank() && !it.peerId.startsWith("bot.")
            }
        }.getOrElse { emptyList() }
    }

    // Closing the sheet clears the staged text, which removes this composable's content through
    // the early return above.
    ModalBottomSheet(
        onDismissRequest = { ShareToChat.pending.value = null },
        containerColor = tokens.surface,
    ) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
            Text("Share to chat", color = tokens.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // Preview of the staged text, clipped to three lines.
            Text(
                t,
                modifier = Modifier
                    .padding(vertical = 8.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(tokens.surface2)
                    .padding(10.dp),
                color = tokens.ink2,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
            // The message sits above an empty LazyColumn rather than replacing it.
            if (rows.isEmpty()) {
                Text(
                    "No contacts yet.",
                    modifier = Modifier.padding(vertical = 16.dp),
                    color = tokens.ink3,
                    fontSize = 14.sp,
                )
            }
            // Caps the list at 420dp so a long contact list scrolls inside the sheet.
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // Each row is keyed by its id, so rows keep their identity when the list is
                // replaced.
                items(rows, key = { it.id }) { h ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { confirm = h }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier.size(36.dp).clip(CircleShape).background(tokens.greenTint),
                            contentAlignment = Alignment.Center,
                        ) {
                            // At most two characters show in the avatar, so initials "ABC" appear
                            // as "AB", and empty initials leave an empty circle.
                            Text(h.initials.take(2), color = tokens.green, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) lets the name take the rest of the row's width and end with
                        // an ellipsis when it is too long.
                        Text(h.name, Modifier.weight(1f), color = tokens.ink, fontSize = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
            }
        }
    }

    // Confirm before sending the staged text to the picked contact.
    confirm?.let { h ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                // Send over NC-2 when it is active, over the realtime path when
                // NC-2 is unavailable, otherwise only tell the user; the chat is
                // opened in every case.
                TextButton(onClick = {
                    confirm = null
                    ShareToChat.pending.value = null
                    scope.launch {
                        // The phase is read once, at the moment of the click. For example, if the
                        // phase is Active at that moment, the text goes out through Nc2.sendText
                        // even if the phase changes later.
                        when (Nc2.status.value.phase) {
                            Nc2.Phase.Active -> Nc2.sendText(h.peerId, t)
                            // Each send gets a new random clientId, so two confirms of the same
                            // text carry different ids.
                            Nc2.Phase.Unavailable -> Realtime.send(h.peerId, t, clientId = UUID.randomUUID().toString())
                            else -> Connections.notify("Secure messaging isn't ready on this phone yet")
                        }
                        // The chat is opened by routeId rather than peerId, and only after the
                        // chosen when branch has returned.
                        router.openChat(h.routeId)
                    }
                }) { Text("Send") }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("Cancel") } },
            title = { Text("Send to ${h.name}?") },
            text = { Text(t, overflow = TextOverflow.Ellipsis, maxLines = 6) },
            containerColor = tokens.surface,
        )
    }
}
