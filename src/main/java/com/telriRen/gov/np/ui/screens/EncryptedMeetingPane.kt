/** The end-to-end encrypted meeting (LiveKit with the meeting's own key): participant grid, mic, camera and leave. */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.meet.LiveKitClient
import com.telriRen.gov.np.ui.components.BackdropSheet
import io.livekit.android.room.participant.Participant
import kotlinx.coroutines.launch

/** What the participant grid needs of the meeting: whose media came unencrypted and is hidden. */
data class GroupCallState(val unencryptedIdentities: Set<String> = emptySet())

/** The warning colour of the meeting pane. */
val Warn = Color(0xFFFFB74D)

@Composable
fun EncryptedMeetingPane(router: Router, code: String, keyFragment: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * A new client is built for each meeting code and kept across recompositions; it is given the
     * application context.
     */
    val client = remember(code) { LiveKitClient(ctx.applicationContext) }
    /**
     * Status text, warning, tiles and button labels all read this snapshot of the client's state.
     */
    val snap by client.state.collectAsState()
    /**
     * Because the state is derived, grid readers hear of a change only when the set of unencrypted
     * identities changes.
     */
    val group = remember(client) { derivedStateOf { GroupCallState(snap.unencryptedIdentities) } }
    /**
     * Cleared whenever the code changes, so a failure from one meeting is not shown for the next.
     */
    var error by remember(code) { mutableStateOf<String?>(null) }
    var showBackdrop by remember { mutableStateOf(false) }

    // The server hands out the room and a token; media is keyed with the invite's key only.
    LaunchedEffect(code) {
        // A failure in either the join request or connect lands in onFailure; nothing retries, and
        // the pane stays open showing the message.
        runCatching {
            val j = Api.joinMeeting(code)
            // The key fragment goes to connect unchanged, and video is always requested.
            client.connect(j.url, j.token, j.room, withVideo = true, e2eeKey = keyFragment)
        }.onFailure { error = it.message ?: "Couldn't join the meeting" }
    }
    /**
     * Keyed on the client, so this effect is disposed when the pane leaves composition or a new
     * code replaces the client.
     */
    DisposableEffect(client) { LeaveOnDispose(client) }

    /**
     * When the room exists, the local participant comes first, flagged true, and the remotes
     * follow, flagged false. For example, the local user plus two remotes gives three tiles with
     * index 0 local.
     */
    val tiles: List<Pair<Participant, Boolean>> =
        listOfNotNull(client.room?.localParticipant?.let { it to true }) + snap.participants.map { it to false }

    Column(Modifier.fillMaxSize().background(Color.Black).padding(12.dp)) {
        Text("Meeting $code", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(
            when {
                // The branches are checked in order, so an error beats every other status and
                // encryption beats reconnecting; a failed state with no message falls back to the
                // fixed text.
                error != null || snap.state == LiveKitClient.State.Failed -> error ?: snap.errorMessage ?: "Couldn't join the meeting"
                snap.e2eeActive -> "End-to-end encrypted"
                snap.state == LiveKitClient.State.Reconnecting -> "Reconnecting…"
                else -> "Joining…"
            },
            color = if (snap.e2eeActive) Color(0xFF81C784) else Color.White.copy(alpha = 0.7f),
            fontSize = 13.sp,
        )
        snap.decryptWarning?.let { w ->
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(w, color = Warn, fontSize = 12.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { client.dismissDecryptWarning() }) { Text("Dismiss", color = Warn) }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Two fixed columns; the weight gives the grid the height left between the header and the
        // control row.
        LazyVerticalGrid(
            GridCells.Fixed(2),
            Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each cell gets its index along with the whole tile list, the derived group state and
            // the current room.
            items(tiles.size) { i -> ParticipantGridItem(this, i, tiles, group, client.room) }
        }
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Toggle failures are swallowed. The label follows snap.micOn, so it changes only once
            // the client reports the new state.
            Button(onClick = { scope.launch { runCatching { client.toggleMic() } } }) {
                Text(if (snap.micOn) "Mute" else "Unmute")
            }
            // Same pattern as the mic: a failure is silent, and the label waits for snap.camOn.
            Button(onClick = { scope.launch { runCatching { client.toggleCamera() } } }) {
                Text(if (snap.camOn) "Camera off" else "Camera on")
            }
            Button(onClick = { showBackdrop = true }) { Text("Backdrop") }
            // The client is told to leave before the router goes home.
            Button(
                onClick = { client.leave(); router.go(Screen.Home) },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F)),
            ) { Text("Leave") }
        }
    }
    /**
     * The sheet is composed after the column, so it sits above the meeting UI; dismissing it only
     * clears the flag.
     */
    if (showBackdrop) BackdropSheet(onDismiss = { showBackdrop = false })
}

/** An encrypted meeting opened without its key: it is never joined unencrypted. */
@Composable
fun MissingMeetingKeyPane(router: Router) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("This meeting is end-to-end encrypted.", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text("Missing meeting key. Open the full invite link to join.", color = Warn, fontSize = 13.sp)
        Spacer(Modifier.height(16.dp))
        Button(onClick = { router.go(Screen.Home) }) { Text("Back to Home") }
    }
}
