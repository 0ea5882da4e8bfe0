/*
 * Runs a live video broadcast in two screens: a host screen that previews the front camera,
 * collects a title, audience and chat setting, then starts a publishing session, and a viewer
 * screen that joins a stream by id and draws the remote camera track. Each screen builds one
 * remembered JhalakLiveSession, collects its state flow and branches on the phase. While the phase
 * is Live or Reconnecting, each marks the shared JhalakPip holder eligible with a 9:16 aspect and
 * draws LiveOverlay, which holds local moderation state (hidden senders, open menus, report and
 * block targets) and calls the session only for chat, mic, camera and end actions. The video track
 * is read from session.videoPublication() rather than from the snapshot, so both screens read
 * state.rev to recompose when publications change.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import android.util.Rational
import androidx.activity.compose.BackHandler
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowRight
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.SpeakerNotesOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.jhalak.JhalakApi
import com.telriRen.gov.np.core.jhalak.JhalakLiveSession
import com.telriRen.gov.np.media.backdrop.Backdrop
import com.telriRen.gov.np.ui.chat.BlockUserSheet
import com.telriRen.gov.np.ui.chat.ReportContentSheet
import com.telriRen.gov.np.ui.chat.ReportTarget
import com.telriRen.gov.np.ui.components.BackdropNotice
import com.telriRen.gov.np.ui.components.BackdropSheet
import io.livekit.android.compose.types.TrackReference
import io.livekit.android.compose.ui.ScaleType
import io.livekit.android.compose.ui.VideoTrackView
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay

// ════════════════════════════════════════════════════════════════════════════════════
// Go live screen
// ════════════════════════════════════════════════════════════════════════════════════

@Composable
fun GoLiveScreen(router: Router, onBack: () -> Unit) {
    // Passes the camera and microphone permission set, the heading and the explanation to
    // PermissionGate, with GoLiveInner as its content and the same onBack for both.
    PermissionGate(
        perms = CAMERA_MIC,
        title = "Go live",
        body = "Going live streams your camera and microphone to the people who can see your stream. Nothing is sent until you tap Go live, and you can end the stream at any time.",
        onBack = onBack,
    ) {
        GoLiveInner(router = router, onBack = onBack)
    }
}

@Composable
private fun GoLiveInner(router: Router, onBack: () -> Unit) {
    val context = LocalContext.current
    // The session is remembered without a key, so one publisher session lives as long as this
    // composable, and it is built from the application context rather than the screen's context.
    val session = remember { JhalakLiveSession(context.applicationContext, publisher = true) }
    // The effect is keyed on the session, so the cleanup returned by GoLiveSessionDispose runs
    // once, when this screen leaves composition.
    DisposableEffect(session) { GoLiveSessionDispose(session) }
    DarkSystemBars()
    // Each new Snapshot emitted by the session recomposes the screen, and every branch below reads
    // from this one value.
    val state by session.state.collectAsState()
    // The form state uses remember, not rememberSaveable, so the title, audience, chat switch and
    // dialog flag reset if the composition is recreated; the audience defaults to "followers" and
    // chat defaults to on.
    var title by remember { mutableStateOf("") }
    var visibility by remember { mutableStateOf("followers") }
    var chat by remember { mutableStateOf(true) }
    var confirmEnd by remember { mutableStateOf(false) }
    val view = LocalView.current
    // Holds the screen awake for the whole screen, in setup as well as on air, and releases the
    // flag when the screen leaves composition.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
    // Reconnecting counts as on air, so a brief network drop still routes Back to the end-stream
    // confirmation and keeps picture-in-picture allowed.
    val liveNow = state.phase == JhalakLiveSession.Phase.Live || state.phase == JhalakLiveSession.Phase.Reconnecting
    // In every other phase the handler is disabled, so system Back falls through to the normal
    // navigation handling.
    BackHandler(enabled = liveNow) { confirmEnd = true }
    // Keyed on liveNow, so this reruns each time the broadcast enters or leaves the on-air phases;
    // the aspect is rewritten each time as 9:16 portrait.
    LaunchedEffect(liveNow) {
        JhalakPip.eligible = liveNow
        JhalakPip.aspect = Rational(9, 16)
    }
    // A dismissed picture-in-picture window ends the broadcast as "End live" does. The flags are
    // cleared on exit so the next screen does not inherit eligibility or a stale close callback.
    DisposableEffect(Unit) { JhalakPip.close = { session.end() }; onDispose { JhalakPip.eligible = false; JhalakPip.close = null } }

    // The black background fills any area the camera view does not cover, such as the gap behind
    // the "Camera off" text.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Failed shares the setup form with Idle, so a failed start returns the host to the form
        // with state.error shown, and tapping Go live again retries with the same inputs.
        when (state.phase) {
            JhalakLiveSession.Phase.Idle, JhalakLiveSession.Phase.Failed -> {
                // Setup over a local (not-yet-published) front-camera preview.
                CameraPreviewFront(Modifier.fillMaxSize())
                // The scrim darkens from 30% black at the top to 75% at the bottom, where the
                // white form text sits over the preview.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(
                            listOf(Color.Black.copy(alpha = 0.3f), Color.Black.copy(alpha = 0.75f)),
                        ),
                    ),
                )
                // Inset padding is applied for the status bar, the navigation bar and the keyboard
                // before the 16 dp margin, so the title field stays above the keyboard.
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
                    // The weighted spacer takes all free height, pinning the back row to the top
                    // and pushing the form to the bottom.
                    Spacer(Modifier.weight(1f))
                    // The title is cut to 120 characters on every edit, so pasted longer text is
                    // truncated rather than rejected.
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
                        // Offers three audience keys in a fixed order; a key missing from
                        // VIS_LABEL is shown as the raw key text.
                        for (v in listOf("public", "followers", "connections")) {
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
                    // The error line appears only while the snapshot carries a non-null error.
                    state.error?.let {
                        Text(it, color = Color(0xFFFFB4B4), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                    }
                    Spacer(Modifier.height(14.dp))
                    // A blank title falls back to "Live": "   " trims to "" and becomes "Live",
                    // while " Evening walk " is sent as "Evening walk". The audience, chat flag
                    // and the router's display name are passed unchanged.
                    Button(
                        onClick = {
                            val t = title.trim().ifEmpty { "Live" }
                            session.start(t, visibility, chat, router.displayName)
                        },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Jx.live),
                    ) { Text("Go live") }
                }
            }
            // While connecting, only a spinner is shown; liveNow is false here, so the Back
            // handler is off.
            JhalakLiveSession.Phase.Connecting -> {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.height(10.dp))
                    Text("Starting your live stream", color = Color.White)
                }
            }
            // The peak line appears only when both the live record and its peak_viewers count are
            // present.
            JhalakLiveSession.Phase.Ended -> {
                Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Live ended", color = Color.White, fontSize = 22.sp, fontFamily = Jx.serif, fontWeight = FontWeight.SemiBold)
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
                // The publication is a pair whose first element is the participant and second the
                // track publication, both passed into the TrackReference below.
                val videoPub = session.videoPublication()
                // The video is drawn only when a publication exists, its track is already a
                // VideoTrack and the snapshot says the camera is on; any failed check shows
                // "Camera off" instead.
                if (videoPub != null && videoPub.second.track is VideoTrack && state.camOn) {
                    // ScaleType.Fill crops the frame to cover the screen, and the image is
                    // mirrored only while state.front is set.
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
                // In picture-in-picture the overlay is skipped so the small window shows only
                // video; the overlay's End button opens the confirmation instead of leaving.
                if (!JhalakPip.inPip) {
                    LiveOverlay(router = router, session = session, snapshot = state, isHost = true, onBack = { confirmEnd = true })
                }
            }
        }
    }
    // "End live" clears the flag before calling session.end(); tapping outside or "Keep streaming"
    // only clears the flag and leaves the stream running.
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

/**
 * Shows a local CameraX front-camera preview for the setup form, independent of the live session,
 * which publishes nothing here.
 */
@Composable
private fun CameraPreviewFront(modifier: Modifier) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The PreviewView is created once and reused, so recomposition never swaps the surface the
    // preview writes to; FILL_CENTER crops to fill the box.
    val previewView = remember {
        PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
    }

    // Keyed on the lifecycle owner, so a new owner disposes the old binding and binds again
    // against the new one.
    DisposableEffect(owner) {
        // The preview use-case is bound to the lifecycle owner so CameraX
        // tracks start/stop automatically. We capture the provider so we can
        // unbind on dispose.
        val preview = Preview.Builder().build().apply {
            setSurfaceProvider(previewView.surfaceProvider)
        }
        // Both vars are shared by the listener and onDispose; the listener is posted to the main
        // executor, the thread on which onDispose also runs.
        var providerRef: ProcessCameraProvider? = null
        var disposed = false

        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // If the screen left composition before the provider future finished, binding is
            // skipped so the camera is not opened for a screen that is gone.
            if (disposed) return@addListener
            try {
                val provider = future.get()
                providerRef = provider
                // unbindAll clears every use case on the process-wide provider first, so an
                // earlier binding does not block or conflict with this preview.
                provider.unbindAll()
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, preview)
            } catch (_: Throwable) {
                // Binding failures are ignored so the preview never crashes the screen.
            }
        }, ContextCompat.getMainExecutor(context))

        // Setting the flag first covers a still-pending future; if the provider never arrived,
        // providerRef is null and there is nothing to unbind, and runCatching swallows any unbind
        // failure.
        onDispose {
            disposed = true
            providerRef?.runCatching { unbindAll() }
        }
    }

    // The factory returns the remembered view rather than building one, keeping the surface the
    // Preview use case was given.
    AndroidView(
        factory = { previewView },
        modifier = modifier,
    )
}

/**
 * Joins an existing stream as a viewer and renders its remote camera track with the shared
 * overlay.
 */
@Composable
fun WatchLiveScreen(router: Router, id: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on id, so opening a different stream builds a fresh non-publishing session instead of
    // reusing the old one.
    val session = remember(id) { JhalakLiveSession(context.applicationContext, publisher = false) }
    // Starts watching once per session; Retry in the Failed branch calls watch again on the same
    // session.
    LaunchedEffect(session) {
        session.watch(id, displayName = router.displayName)
    }
    DarkSystemBars()
    // The effect is keyed on the session, so WatchLiveDisposable's cleanup runs when the screen
    // leaves or the id changes.
    DisposableEffect(session) { WatchLiveDisposable(session) }
    val state by session.state.collectAsState()
    val live = state.phase == JhalakLiveSession.Phase.Live || state.phase == JhalakLiveSession.Phase.Reconnecting
    // Only eligibility and aspect are set for viewers; no close callback is registered on
    // JhalakPip here.
    LaunchedEffect(live) {
        JhalakPip.eligible = live
        JhalakPip.aspect = Rational(9, 16)
    }

    Box(Modifier.fillMaxSize().background(Color.Black), Alignment.TopStart) {
        // read state.rev so the surface recomposes when the remote video
        // track arrives / is removed
        state.rev
        // A publication whose track is not yet a VideoTrack is mapped to null, so the screen shows
        // the waiting spinner instead of an empty video view.
        val remote = session.videoPublication()?.takeIf { it.second.track is VideoTrack }
        when (state.phase) {
            // The host avatar appears only when the live record and its owner are known.
            JhalakLiveSession.Phase.Ended -> Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                state.live?.owner?.let { JAvatar(it, 72.dp, ring = Ring.Seen, dark = true) }
                Spacer(Modifier.height(12.dp))
                Text("This live stream has ended.", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(16.dp))
                Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = Jx.green)) { Text("Back") }
            }
            // The error text falls back to a fixed message when the snapshot carries no error.
            JhalakLiveSession.Phase.Failed -> Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(state.error ?: "Couldn't open this live stream.", color = Color.White, fontSize = 15.sp)
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = onBack) { Text("Back") }
                    Button(onClick = { session.watch(id, displayName = router.displayName) }, colors = ButtonDefaults.buttonColors(containerColor = Jx.green)) { Text("Retry") }
                }
            }
            else -> if (remote != null) {
                val (participant, pub) = remote
                // FitInside letterboxes the host's video to keep the whole frame, unlike the host
                // screen's cropping Fill.
                VideoTrackView(TrackReference(participant, pub, Track.Source.CAMERA), Modifier.fillMaxSize(), room = session.room, scaleType = ScaleType.FitInside)
            } else {
                // Covers every other phase without a video track: "Joining" only while Connecting,
                // otherwise "Waiting for video", for example Live before the track arrives.
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.height(10.dp))
                    Text(if (state.phase == JhalakLiveSession.Phase.Connecting) "Joining" else "Waiting for video", color = Jx.onDark2)
                }
            }
        }
        // Hide controls while in picture-in-picture.
        if (!JhalakPip.inPip && state.phase != JhalakLiveSession.Phase.Ended && state.phase != JhalakLiveSession.Phase.Failed) {
            // Here onBack leaves the stream directly, since a viewer has nothing to confirm.
            LiveOverlay(router, session, state, isHost = false, onBack = onBack)
        }
    }
}

/**
 * Draws the controls over the video for both host and viewer; isHost switches between End and
 * flip, mic and backdrop buttons on one side and close, follow and report or block on the other,
 * while chat, hiding and reporting are shared.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LiveOverlay(router: Router, session: JhalakLiveSession, snapshot: JhalakLiveSession.Snapshot, isHost: Boolean, onBack: () -> Unit) {
    var draft by remember { mutableStateOf("") }
    var showBackdrop by remember { mutableStateOf(false) }
    val bd by Backdrop.current.collectAsState()
    var chatHidden by remember { mutableStateOf(false) }
    // Holds sender identities hidden on this device only; nothing about them is sent to the
    // session.
    var muted by remember { mutableStateOf(setOf<String>()) }
    var streamMenu by remember { mutableStateOf(false) }
    var reportStream by remember { mutableStateOf(false) }
    var blockHost by remember { mutableStateOf(false) }
    // Each nullable line drives one surface: the per-message menu, the report sheet and the block
    // sheet, each open while its value is non-null.
    var messageMenu by remember { mutableStateOf<JhalakLiveSession.ChatLine?>(null) }
    var reportLine by remember { mutableStateOf<JhalakLiveSession.ChatLine?>(null) }
    var blockLine by remember { mutableStateOf<JhalakLiveSession.ChatLine?>(null) }
    // A viewer counts as signed in when the router has a non-empty user id; this gates blocking
    // and the chat hint.
    val signedIn = router.userId.isNotEmpty()
    // Ticks once a second to drive the elapsed-time label; the loop is cancelled when the overlay
    // leaves composition.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { while (true) { delay(1_000); now = System.currentTimeMillis() } }
    val live = snapshot.live
    val listState = rememberLazyListState()
    // Own messages are always kept, even if one's own identity is muted; the effect after this
    // scrolls to the newest item whenever the count changes, including after unmuting.
    val shown = snapshot.chat.filter { it.mine || it.identity !in muted }
    // keep the newest message in view
    LaunchedEffect(shown.size) { if (shown.isNotEmpty()) listState.animateScrollToItem(shown.lastIndex) }

    Box(Modifier.fillMaxSize()) {
        // gradient scrims behind the top and bottom controls
        Box(Modifier.fillMaxWidth().height(130.dp).background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent))))
        // The bottom scrim is 320 dp tall so it covers the chat list and the input row.
        Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(320.dp).background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f)))))

        // top: host pill
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only viewers get the close button; the host leaves through End instead.
            if (!isHost) IconButton(onClick = onBack) { Text("✕", color = Color.White, fontSize = 18.sp) }
            val owner = live?.owner
            if (owner != null) {
                // Tapping the avatar opens the owner's profile for viewers; for the host the call
                // does nothing.
                Box(Modifier.clickable { openPersonUnlessMine(isHost, router, owner) }) { JAvatar(owner, 36.dp, ring = Ring.Live) }
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    // The host sees "You" instead of their own display name.
                    val host = if (isHost) "You" else owner.displayName
                    Text(host, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Text(live.title, color = Jx.onDark2, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            } else Spacer(Modifier.weight(1f))
            // The follow button needs a live record, since it takes the owner's user id.
            if (!isHost && live != null) { FollowButton(router, live.owner.user_id); Spacer(Modifier.width(8.dp)) }
            // The report and block menu appears only for viewers and only when canModerateOwner
            // returns true for this owner.
            if (!isHost && live != null && canModerateOwner(signedIn, false, live.owner)) {
                Box { IconButton(onClick = { streamMenu = true }) { Text("⋮", color = Color.White, fontSize = 18.sp) }
                    DropdownMenu(streamMenu, onDismissRequest = { streamMenu = false }) {
                        DropdownMenuItem(text = { Text("Report stream") }, onClick = { streamMenu = false; reportStream = true }, leadingIcon = { Icon(Icons.Filled.Flag, null) })
                        DropdownMenuItem(text = { Text("Block streamer") }, onClick = { streamMenu = false; blockHost = true }, leadingIcon = { Icon(Icons.Filled.Block, null) })
                    } }
            }
            // For the host, onBack from GoLiveInner opens the end confirmation rather than
            // leaving.
            if (isHost) Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = Jx.live), contentPadding = PaddingValues(horizontal = 14.dp)) { Text("End", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        }

        // LIVE pill + viewer count + time
        Row(Modifier.statusBarsPadding().padding(start = 14.dp, top = 56.dp), verticalAlignment = Alignment.CenterVertically) {
            // The viewer count is passed as null when the live record is not yet known.
            LiveBadge(live?.viewer_count)
            // Elapsed time is now minus started_at_ms, shown only for a positive start; for
            // example, a start 125,000 ms before now passes 125000 to fmtDuration.
            if (live != null && live.started_at_ms > 0L) { Spacer(Modifier.width(6.dp)); Text(fmtDuration(now - live.started_at_ms), modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(Color.Black.copy(alpha = 0.5f)).padding(horizontal = 6.dp, vertical = 2.dp), color = Color.White, fontSize = 12.sp) }
            if (snapshot.phase == JhalakLiveSession.Phase.Reconnecting) { Spacer(Modifier.width(6.dp)); Text("Reconnecting", color = Color(0xFFFFD27F), fontSize = 12.sp) }
        }

        // host controls
        if (isHost) {
            Column(Modifier.align(Alignment.CenterEnd).padding(end = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each button calls the session directly; the mic and backdrop buttons turn white
                // when the mic is off or a backdrop is active, marking a changed state.
                RoundIcon(Icons.Filled.Cameraswitch, "Flip camera") { session.flipCamera() }
                RoundIcon(if (snapshot.micOn) Icons.Filled.Mic else Icons.Filled.MicOff, if (snapshot.micOn) "Mute microphone" else "Unmute microphone", onDark = !snapshot.micOn) { session.toggleMic() }
                val bdOn = bd.kind != Backdrop.Kind.Off
                RoundIcon(Icons.Filled.BlurOn, "Backdrop", onDark = bdOn) { showBackdrop = true }
            }
        }

        // BackdropNotice is shown only on the host screen, and the backdrop sheet opens from the
        // host's backdrop button.
        if (isHost) BackdropNotice(Modifier.align(Alignment.Center))
        if (showBackdrop) BackdropSheet(onDismiss = { showBackdrop = false })

        // bottom: chat + input + hide-chat
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().navigationBarsPadding().imePadding().padding(12.dp)) {
            // The list is kept while senders are muted even if nothing is left to show, so the
            // "hidden" indicator stays reachable.
            if (!chatHidden && (shown.isNotEmpty() || muted.isNotEmpty())) {
                // The list is capped at 82% of the width and 220 dp of height, leaving the right
                // side for the host controls.
                LazyColumn(Modifier.fillMaxWidth(0.82f).heightIn(max = 220.dp), state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Keys are message ids, so they must be unique within the list; LazyColumn
                    // rejects duplicate keys.
                    items(shown, key = { it.id }) { m ->
                        val menuOpen = messageMenu == m
                        // Tap and long-press both open the menu, but only for other people's
                        // messages; one's own lines get no menu.
                        Row(verticalAlignment = Alignment.Top, modifier = Modifier.combinedClickable(onClick = { if (!m.mine) messageMenu = m }, onLongClick = { if (!m.mine) messageMenu = m })) {
                            Text("${m.name}: ", color = Jx.onDark2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Text(m.text, color = Color.White, fontSize = 13.sp, softWrap = true, maxLines = 5, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                            // The menu is placed inside the row so it anchors to that message;
                            // messageMenu holds one line, so at most one menu is open.
                            if (menuOpen) DropdownMenu(true, onDismissRequest = { messageMenu = null }) {
                                DropdownMenuItem(text = { Text("Report message") }, onClick = { messageMenu = null; reportLine = m })
                                // Reporting is offered to everyone, while blocking needs a
                                // signed-in user.
                                if (signedIn) DropdownMenuItem(text = { Text("Block sender") }, onClick = { messageMenu = null; blockLine = m })
                                // Muting by identity hides every message from that sender, earlier
                                // ones included, until the indicator below is tapped.
                                DropdownMenuItem(text = { Text("Hide messages") }, onClick = {
                                    messageMenu = null
                                    muted = muted + m.identity
                                })
                            }
                        }
                    }
                }
                // small hidden-messages indicator
                if (muted.isNotEmpty()) Text("${muted.size} hidden · tap to show", color = Jx.onDark2, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp).clickable { muted = emptySet() })
                // Tapping the hidden-messages indicator clears every muted sender at once.
                Spacer(Modifier.height(8.dp))
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Branch order sets priority: host-disabled chat wins over the session's canChat
                // flag, which wins over the local hide toggle.
                when {
                    // If the host disabled chat, surface a clear
                    // "Chat is off" placeholder instead of an input
                    // that will never deliver anything.
                    live != null && !live.chat_enabled -> {
                        Text("Chat is off for this stream.", modifier = Modifier.weight(1f), color = Jx.onDark2, fontSize = 13.sp)
                    }
                    !snapshot.canChat -> {
                        Text(if (signedIn) "Chat isn't available." else "Sign in to chat.", modifier = Modifier.weight(1f), color = Jx.onDark2, fontSize = 13.sp)
                    }
                    chatHidden -> {
                        Spacer(Modifier.weight(1f))
                    }
                    else -> {
                        // The draft is cut to 300 characters on each edit.
                        OutlinedTextField(
                            value = draft, onValueChange = { draft = it.take(300) }, modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(999.dp),
                            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, cursorColor = Color.White, focusedBorderColor = Color.White, unfocusedBorderColor = Color.White.copy(alpha = 0.45f)),
                            placeholder = { Text("Say something…", color = Color.White.copy(alpha = 0.7f)) }, singleLine = true,
                        )
                        // Send is disabled for blank drafts; the draft is cleared right after
                        // sendChat is called, without waiting for any result.
                        IconButton(onClick = { session.sendChat(draft); draft = "" }, enabled = draft.isNotBlank()) {
                            Icon(Icons.AutoMirrored.Filled.ArrowRight, "Send", tint = Color.White)
                        }
                    }
                }
                // hide-chat toggle
                IconButton(onClick = { chatHidden = !chatHidden }) {
                    // The toggle hides only the list and the input locally, and the icon shows the
                    // action the next tap will take.
                    Icon(
                        imageVector = if (chatHidden) Icons.Filled.ChatBubbleOutline else Icons.Filled.SpeakerNotesOff,
                        contentDescription = if (chatHidden) "Show chat" else "Hide chat",
                        tint = Color.White,
                    )
                }
            }
            // The hint shows only while messages are visible and no sender is muted, so it
            // disappears once the user has used "Hide messages".
            if (!chatHidden && shown.isNotEmpty() && muted.isEmpty()) Text("Long-press a message to hide or report it.", color = Color.White.copy(alpha = 0.45f), fontSize = 11.sp)
        }
    }

    // Stream reports and host blocks are reachable only from the viewer menu; the trailing
    // callback calls onBack, leaving the stream.
    if (reportStream && live != null) ReportDialog(live.id, { reportStream = false }, live.owner, "live") { onBack() }
    if (blockHost && live != null) BlockOwnerDialog(live.owner, { blockHost = false }) { onBack() }

    // The message id is prefixed with the stream id, e.g. stream "s1" and message "m9" give
    // "s1:m9". With no live stream the prefix is empty, giving ":m9". Blocking the sender in the
    // sheet also mutes them the same way "Hide messages" does.
    reportLine?.let { m ->
        ReportContentSheet(
            ReportTarget(
                kind = "message",
                id = "${live?.id ?: ""}:${m.id}",
                authorId = m.identity,
                authorName = m.name,
                parentId = live?.id,
                text = m.text,
            ),
            { reportLine = null },
        ) { hide ->
            if (hide) muted = muted + m.identity
        }
    }
    // A user block targets the sender's identity, and the sheet's callback also mutes that
    // identity locally.
    blockLine?.let { m ->
        BlockUserSheet(
            ReportTarget(
                kind = "user",
                id = m.identity,
                authorId = m.identity,
                authorName = m.name,
            ),
            { blockLine = null },
        ) { muted = muted + m.identity }
    }
}

/** Opens the person's profile unless [mine] is set. */
private fun openPersonUnlessMine(mine: Boolean, router: Router, person: JhalakApi.Person) {
    if (!mine) router.openPerson(person.user_id)
}

/** Round icon button: white with a black icon when [onDark] is set, translucent black with a white icon otherwise. */
@Composable
private fun RoundIcon(icon: ImageVector, desc: String, onDark: Boolean = false, onClick: () -> Unit) {
    // Clipping comes before the background and clickable, so the fill and the click ripple stay
    // inside the 46 dp circle.
    Box(
        modifier = Modifier
            .size(46.dp)
            .clip(CircleShape)
            .background(
                if (onDark) Color.White else Color.Black.copy(alpha = 0.45f)
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon, contentDescription = desc,
            tint = if (onDark) Color.Black else Color.White,
            modifier = Modifier.size(22.dp),
        )
    }
}
