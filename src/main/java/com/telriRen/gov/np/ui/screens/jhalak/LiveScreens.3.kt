package com.telriRen.gov.np.ui.screens.jhalak

import android.util.Rational
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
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

@Composable
fun WatchLiveScreen(router: Router, id: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on id, so a new id builds a new session. The application context keeps the session
    // from holding this screen's activity.
    val session = remember(id) { JhalakLiveSession(context.applicationContext, host = false) }
    LaunchedEffect(session) {
        session.watch(id, viewerName = router.displayName)
    }
    DarkSystemBars()
    // Keyed on the same session, so the old session is stopped when the screen leaves or the id
    // changes.
    DisposableEffect(session) { onDispose { session.stop() } }
    val state by session.state.collectAsState()
    // Reconnecting counts as live so a brief drop does not turn picture-in-picture off mid-stream.
    val live = state.phase == JhalakLiveSession.Phase.Live || state.phase == JhalakLiveSession.Phase.Reconnecting
    LaunchedEffect(live) {
        // Picture-in-picture is offered only while the stream is live or reconnecting, and the
        // 9:16 portrait aspect is reapplied on each change.
        JhalakPip.eligible = live
        JhalakPip.aspect = Rational(9, 16)
    }

    Box(Modifier.fillMaxSize().background(Color.Black), Alignment.TopStart) {
        // read state.rev so the surface recomposes when the remote video
        // track arrives / is removed
        state.rev
        // A publication can exist before its track is subscribed. Only a real VideoTrack counts,
        // so until then the spinner shows instead of an empty surface.
        val remote = session.videoPublication()?.takeIf { it.second.track is VideoTrack }
        when (state.phase) {
            JhalakLiveSession.Phase.Ended -> Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                state.live?.owner?.let { JAvatar(it, 72.dp, ring = true) }
                Spacer(Modifier.height(12.dp))
                Text("This live stream has ended.", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(16.dp))
                Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = Jx.green)) { Text("Back") }
            }
            JhalakLiveSession.Phase.Failed -> Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(state.error ?: "Couldn't open this live stream.", color = Color.White, fontSize = 15.sp)
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = onBack) { Text("Back") }
                    // Retry calls watch again on the same session instead of building a new one.
                    Button(onClick = { session.watch(id, viewerName = router.displayName) }, colors = ButtonDefaults.buttonColors(containerColor = Jx.green)) { Text("Retry") }
                }
            }
            else -> if (remote != null) {
                val (participant, pub) = remote
                // FitInside shows the whole frame with bars rather than cropping it.
                VideoTrackView(TrackReference(participant, pub, Track.Source.CAMERA), Modifier.fillMaxSize(), room = session.room, scaleType = ScaleType.FitInside)
            } else {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.height(10.dp))
                    // Connecting shows "Joining". Any other phase without a video track, such as
                    // Live or Reconnecting, shows "Waiting for video".
                    Text(if (state.phase == JhalakLiveSession.Phase.Connecting) "Joining" else "Waiting for video", color = Jx.onDark2)
                }
            }
        }
        // Hide controls while in picture-in-picture.
        if (!JhalakPip.inPip && state.phase != JhalakLiveSession.Phase.Ended && state.phase != JhalakLiveSession.Phase.Failed) {
            LiveOverlay(router, session, state, host = false, onBack = onBack)
        }
    }
}
