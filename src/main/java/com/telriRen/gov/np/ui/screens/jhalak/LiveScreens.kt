package com.telriRen.gov.np.ui.screens.jhalak

import android.util.Rational
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.jhalak.JhalakLiveSession
import io.livekit.android.compose.types.TrackReference
import io.livekit.android.compose.ui.ScaleType
import io.livekit.android.compose.ui.VideoTrackView
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

// ════════════════════════════════════════════════════════════════════════════════════
// Go live screen
// ════════════════════════════════════════════════════════════════════════════════════

@Composable
fun GoLiveScreen(router: Router, onBack: () -> Unit) {
    PermissionGate(
        perms = CAMERA_MIC,
        title = "Go live",
        purpose = "Going live streams your camera and microphone to the people who can see your stream. Nothing is sent until you tap Go live, and you can end the stream at any time.",
        onBack = onBack,
    ) {
        GoLiveInner(router = router, onBack = onBack)
    }
}

/**
 * Setup, connecting, live and ended views for one broadcast, driven by the session phase.
 */
@Composable
private fun GoLiveInner(router: Router, onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so recomposition reuses one session; the application context keeps it from
    // holding the activity.
    val session = remember { JhalakLiveSession(context.applicationContext, forBroadcast = true) }
    // The key never changes, so this runs once, when the screen leaves composition, and
    // disconnects whatever phase the session is in.
    DisposableEffect(session) { onDispose { session.disconnect() } }
    DarkSystemBars()
    val state by session.state.collectAsState()
    var title by remember { mutableStateOf("") }
    // Starts on "followers", one of the three keys offered in the row below.
    var visibility by remember { mutableStateOf("followers") }
    var chat by remember { mutableStateOf(true) }
    var confirmEnd by remember { mutableStateOf(false) }
    val view = LocalView.current
    // The screen stays awake for the whole time this screen is shown, including setup, and the
    // flag is reset on exit.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
    // Reconnecting counts as live, so back still asks before ending and picture-in-picture stays
    // allowed while the link recovers.
    val liveNow = state.phase == JhalakLiveSession.Phase.Live || state.phase == JhalakLiveSession.Phase.Reconnecting
    // Only intercepts back while live; in setup, connecting or ended, back falls through to normal
    // navigation.
    BackHandler(enabled = liveNow) { confirmEnd = true }
    // Re-runs whenever liveNow flips, so picture-in-picture eligibility follows the phase. The
    // 9:16 aspect is a portrait frame.
    LaunchedEffect(liveNow) {
        JhalakPip.eligible = liveNow
        JhalakPip.aspect = Rational(9, 16)
    }
    // Clears the shared picture-in-picture flags on exit so the next screen does not inherit
    // eligibility or a stale close callback.
    DisposableEffect(Unit) { onDispose { JhalakPip.eligible = false; JhalakPip.close = null } }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        when (state.phase) {
            // Failed returns to the setup form with state.error shown below, so the user can retry
            // with the same title and settings.
            JhalakLiveSession.Phase.Idle, JhalakLiveSession.Phase.Failed -> {
                // Setup over a local (not-yet-published) front-camera preview.
                CameraPreviewFront(Modifier.fillMaxSize())
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(
                            listOf(Color.Black.copy(alpha = 0.3f), Color.Black.copy(alpha = 0.75f)),
                        ),
                    ),
                )
                Column(
                    Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding().padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onBack) {
                            Icon(Icons.Filled.ArrowBack, "Back", tint = Color.White)
                        }
                        Text("Go live", color = Color.White, fontSize = 20.sp, fontFamily = Jx.serif, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.weight(1f))
                    OutlinedTextField(
                        value = title,
                        onValueChange = { title = it.take(120) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Title") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White, unfocusedTextColor = Color.White, cursorColor = Color.White,
                            focusedBorderColor = Color.White, unfocusedBorderColor = Jx.darkLine,
                        ),
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("Who can watch", color = Jx.onDark2, fontSize = 13.sp)
                    Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        for (v in listOf("public", "followers", "connections")) {
                            // Falls back to the raw key when VIS_LABEL has no label for it.
                            val label = VIS_LABEL[v] ?: v
                            Pill(label, selected = visibility == v, dark = true, onClick = { visibility = v })
                        }
                    }
                    Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Live chat", color = Color.White, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        Switch(
                            checked = chat, onCheckedChange = { chat = it },
                            colors = SwitchDefaults.colors(checkedTrackColor = Jx.green),
                        )
                    }
                    Text(
                        "Your followers who can see the stream get a notification. Live streams are not recorded.",
                        color = Jx.onDark2, fontSize = 12.5.sp,
                    )
                    state.error?.let {
                        Text(it, color = Color(0xFFFFB4B4), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                    }
                    Spacer(Modifier.height(14.dp))
                    // A blank or whitespace-only title is sent as "Live"; the visibility key, chat
                    // flag and display name go as they stand.
                    Button(
                        onClick = {
                            val t = title.trim().ifEmpty { "Live" }
                            session.start(t, visibility, chat, router.getDisplayName())
                        },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Jx.live),
                    ) { Text("Go live") }
                }
            }
            JhalakLiveSession.Phase.Connecting -> {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.height(10.dp))
                    Text("Starting your live stream", color = Color.White)
                }
            }
            JhalakLiveSession.Phase.Ended -> {
                Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Live ended", color = Color.White, fontSize = 22.sp, fontFamily = Jx.serif, fontWeight = FontWeight.SemiBold)
                    // The peak line appears only when the ended stream reports peak_viewers;
                    // otherwise just the heading shows.
                    state.live?.peak_viewers?.let {
                        Text("Peak: ${plural(it, "viewer")}", color = Jx.onDark2, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
                    }
                    Spacer(Modifier.height(20.dp))
                    Button(
                        onClick = onBack,
                        colors = ButtonDefaults.buttonColors(containerColor = Jx.green),
                    ) { Text("Back to Jhalak") }
                }
            }
            else -> { // Live / Reconnecting — own camera with chrome over it.
                // Read so the view recomposes when the published tracks change.
                state.rev
                val videoPub = session.videoPublication()
                // Falls back to "Camera off" when there is no publication yet, its track is not a
                // VideoTrack, or the camera was turned off.
                if (videoPub != null && videoPub.second.track is VideoTrack && state.camOn) {
                    VideoTrackView(
                        TrackReference(
                            videoPub.first, videoPub.second, Track.Source.CAMERA,
                        ),
                        modifier = Modifier.fillMaxSize(),
                        room = session.room,
                        mirror = state.front,
                        scaleType = ScaleType.Fill,
                    )
                } else {
                    Text("Camera off", color = Jx.onDark2, modifier = Modifier.align(Alignment.Center))
                }
                // The chat and controls overlay is hidden in picture-in-picture, where only the
                // video fits.
                if (!JhalakPip.inPip) {
                    LiveOverlay(router = router, session = session, state = state, broadcaster = true, onEndRequest = { confirmEnd = true })
                }
            }
        }
    }
    // Only the confirm button ends the stream; dismissing or "Keep streaming" just closes the
    // dialog.
    if (confirmEnd) {
        AlertDialog(
            onDismissRequest = { confirmEnd = false },
            confirmButton = { TextButton(onClick = { confirmEnd = false; session.end() }) { Text("End live") } },
            dismissButton = { TextButton(onClick = { confirmEnd = false }) { Text("Keep streaming") } },
            title = { Text("End your live stream?") },
            text = { Text("The stream stops for everyone and the chat closes.") },
        )
    }
}
