package com.telriRen.gov.np.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.telriRen.gov.np.CallKind
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.call.CallAudioRouter
import com.telriRen.gov.np.call.CallEngine
import com.telriRen.gov.np.call.CallForegroundService
import com.telriRen.gov.np.call.CallRinger
import com.telriRen.gov.np.call.CallState
import com.telriRen.gov.np.call.CallStatus
import com.telriRen.gov.np.call.CallType
import com.telriRen.gov.np.call.IncomingCallNotifier
import com.telriRen.gov.np.core.Realtime
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.components.BackdropSheet
import java.util.UUID
import kotlinx.coroutines.delay
import org.json.JSONObject
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * One-to-one call with [Router.activeCallPeerId]: places it, or rings for the offer the router
 * holds ([Router.activeIncomingCallId], [Router.pendingRemoteOffer]) until answered or declined.
 * Drives a [CallEngine] with the rtc-* frames of the Realtime socket and ends with [Router.endCall].
 */
@Composable
fun CallScreen(router: Router) {
    val ctx = LocalContext.current
    val activity = remember(ctx) { ctx.findActivity() }
    val peerId = router.activeCallPeerId
    val peerName = router.activeCallPeerName.ifBlank { peerId }
    val incoming = router.activeIncomingCallId.isNotEmpty()
    val callId = remember { router.activeIncomingCallId.ifEmpty { UUID.randomUUID().toString() } }
    val offer = remember { router.pendingRemoteOffer }
    val video = router.activeCallKind == CallKind.Video
    val engine = remember { CallEngine(ctx.applicationContext, router.userId, peerId, callId, if (video) CallType.Video else CallType.Voice) }

    val engineState = remember { mutableStateOf<CallEngine?>(null) }
    val stateState = remember { mutableStateOf(CallState.Idle) }
    val awaitingAccept = remember { mutableStateOf(incoming) }
    var status by remember { mutableStateOf(CallStatus(CallState.Idle)) }
    var muted by remember { mutableStateOf(false) }
    var speaker by remember { mutableStateOf(video) }
    var cameraOn by remember { mutableStateOf(true) }
    var showBackdrop by remember { mutableStateOf(false) }
    // Microphone always; the camera for a video call.
    val needed = remember { listOfNotNull(Manifest.permission.RECORD_AUDIO, if (video) Manifest.permission.CAMERA else null) }
    fun permitted() = needed.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

    // Media starts once the user may be heard: at once for an outgoing call, on Answer for an incoming one.
    fun begin() {
        if (stateState.value != CallState.Idle) return
        if (awaitingAccept.value) {
            awaitingAccept.value = false
            CallRinger.stop()
            IncomingCallNotifier.onRemoteSignal(ctx, "rtc-answer", JSONObject().put("call_id", callId))
            if (offer == null) { engine.endLocally("no_offer"); return }
            engine.accept(offer)
        } else {
            engine.start()
        }
        CallForegroundService.start(ctx, peerName, video)
        CallAudioRouter.begin(ctx, speaker)
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res.values.all { it }) begin() else engine.end("no_permission")
    }
    fun beginWithPermission() = if (permitted()) begin() else launcher.launch(needed.toTypedArray())

    DisposableEffect(engine) {
        engineState.value = engine
        val unobserve = engine.observe { s -> status = s; stateState.value = s.state }
        val unsubscribeRtc = Realtime.onRtc { type, frame ->
            if (frame.optString("call_id") != callId) return@onRtc
            val payload = frame.optJSONObject("payload") ?: JSONObject()
            when (type) {
                "rtc-answer" -> engine.onRemoteAnswer(payload)
                "rtc-ice" -> engine.onRemoteIce(payload)
                "rtc-end" -> {
                    // The caller gave up while it rang, or the peer hung up.
                    CallRinger.stop()
                    engine.endLocally(payload.optString("reason").ifBlank { "remote_hangup" })
                }
            }
        }
        activity?.let { IncomingCallNotifier.showOverLockScreen(it, true) }
        if (awaitingAccept.value) CallRinger.start(ctx)
        CallScreenBodyDisposable(unobserve, unsubscribeRtc, engine, ctx, activity, awaitingAccept, stateState, engineState)
    }
    LaunchedEffect(Unit) { if (!incoming) beginWithPermission() }
    // An ended call shows why for a moment, then leaves.
    LaunchedEffect(status.state) {
        if (status.state == CallState.Ended) { delay(1500); router.endCall() }
    }

    // The peer's picture shows while its frames arrive; with its camera off the name shows, not a frozen frame.
    var remoteLive by remember { mutableStateOf(false) }
    LaunchedEffect(status.state) { while (status.state == CallState.Connected) { remoteLive = engine.remoteVideoActive(); delay(500) } }

    Box(Modifier.fillMaxSize().background(Color(0xFF101418))) {
        val remote = status.remoteVideo
        if (video && remote != null && status.state == CallState.Connected && remoteLive) {
            VideoPane(remote, Modifier.fillMaxSize())
        }
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(64.dp))
            Text(peerName, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(callStateLabel(status, awaitingAccept.value, video), color = Color.White.copy(alpha = 0.75f), fontSize = 15.sp)
            status.securityCode?.let {
                Spacer(Modifier.height(16.dp))
                Text(nl("Security code", "सुरक्षा कोड", "सुरक्षा कोड"), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                Text(it, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.weight(1f))
            val local = status.localVideo
            if (video && local != null && cameraOn) {
                VideoPane(local, Modifier.size(120.dp, 160.dp).align(Alignment.End), mirror = true)
                Spacer(Modifier.height(16.dp))
            }
            if (awaitingAccept.value) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    CallButton(Icons.Filled.CallEnd, nl("Decline", "अस्वीकार", "अस्वीकार"), Color(0xFFD32F2F)) {
                        IncomingCallNotifier.decline(ctx, callId, peerId)
                        CallRinger.stop()
                        engine.endLocally("declined")
                    }
                    CallButton(Icons.Filled.Call, nl("Answer", "उठाउनुहोस्", "उठाएं"), Color(0xFF2E7D32)) { beginWithPermission() }
                }
            } else if (status.state != CallState.Ended) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    CallButton(if (muted) Icons.Filled.MicOff else Icons.Filled.Mic, if (muted) nl("Unmute", "अनम्युट", "अनम्यूट") else nl("Mute", "म्युट", "म्यूट"), Color.White.copy(alpha = 0.2f)) {
                        muted = !muted; engine.setMuted(muted)
                    }
                    CallButton(if (speaker) Icons.Filled.VolumeUp else Icons.Filled.VolumeDown, nl("Speaker", "स्पिकर", "स्पीकर"), Color.White.copy(alpha = if (speaker) 0.4f else 0.2f)) {
                        speaker = !speaker; CallAudioRouter.setSpeaker(speaker)
                    }
                    if (video) CallButton(if (cameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff, nl("Camera", "क्यामेरा", "कैमरा"), Color.White.copy(alpha = 0.2f)) {
                        cameraOn = !cameraOn; engine.setVideoOn(cameraOn)
                    }
                    if (video) CallButton(Icons.Filled.BlurOn, nl("Backdrop", "पृष्ठभूमि", "पृष्ठभूमि"), Color.White.copy(alpha = 0.2f)) { showBackdrop = true }
                    CallButton(Icons.Filled.CallEnd, nl("End", "अन्त्य", "समाप्त"), Color(0xFFD32F2F)) { engine.end("hangup") }
                }
            }
            Spacer(Modifier.height(32.dp))
        }
        if (showBackdrop) BackdropSheet(onDismiss = { showBackdrop = false })
    }
}

// "Calling…", "Ringing…", "Connecting…", "Connected", "Call ended"…
private fun callStateLabel(s: CallStatus, ringing: Boolean, video: Boolean): String = when {
    ringing -> if (video) nl("Incoming video call", "आगमन भिडियो कल", "इनकमिंग वीडियो कॉल") else nl("Incoming voice call", "आगमन कल", "इनकमिंग कॉल")
    s.state == CallState.Idle || s.state == CallState.RequestingMedia -> nl("Calling…", "कल गर्दै…", "कॉल हो रही है…")
    s.state == CallState.Negotiating -> nl("Connecting…", "जोडिँदै…", "जुड़ रहा है…")
    s.state == CallState.Connected -> nl("Connected", "जोडियो", "जुड़ गया")
    s.endReason == "declined" -> nl("Call declined", "कल अस्वीकार गरियो", "कॉल अस्वीकार")
    s.endReason == "insecure" -> nl("Call ended: the connection could not be secured", "कल सुरक्षित हुन सकेन", "कॉल सुरक्षित नहीं हो सकी")
    else -> nl("Call ended", "कल सकियो", "कॉल समाप्त")
}

@Composable
private fun CallButton(icon: ImageVector, label: String, bg: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        FilledIconButton(
            onClick = onClick, modifier = Modifier.size(64.dp), shape = CircleShape,
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = bg, contentColor = Color.White),
        ) { Icon(icon, contentDescription = label) }
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color.White, fontSize = 12.sp)
    }
}

/** A WebRTC video track drawn in a SurfaceViewRenderer on the engine's shared EGL context. */
@Composable
private fun VideoPane(track: VideoTrack, modifier: Modifier, mirror: Boolean = false) {
    val ctx = LocalContext.current
    val view = remember(track) {
        SurfaceViewRenderer(ctx).apply {
            init(CallEngine.sharedEglContext(), null)
            setMirror(mirror)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        }
    }
    DisposableEffect(track) {
        track.addSink(view)
        onDispose { runCatching { track.removeSink(view) }; view.release() }
    }
    AndroidView({ view }, modifier)
}

/** Reads whether the call still rings unanswered. */
internal fun readAwaitingAccept(state: MutableState<*>): Boolean = state.value as Boolean

/** Reads the call's state. */
internal fun readState(state: MutableState<*>): CallState = state.value as CallState

/** Sets (or clears) the engine the screen holds. */
@Suppress("UNCHECKED_CAST")
internal fun writeEngine(state: MutableState<*>, engine: CallEngine?) { (state as MutableState<CallEngine?>).value = engine }

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
