package com.telriRen.gov.np

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import backend.chats
import com.telriRen.gov.np.call.CallSas
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.webrtc.Camera2Enumerator
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * The other user's phone in the two-user call tests: its own Realtime socket to the stand-in and a
 * PeerConnection of its own (the WebRTC loopback in stubs/webrtc-loopback), answering an offer as
 * the callee's CallEngine does (tuned SDP, trickled ICE).
 */
internal class PeerPhone(private val app: App, val id: String) {
    private val compose = app.compose
    val frames = CopyOnWriteArrayList<JSONObject>()
    private val ws: WebSocket
    private var pc: PeerConnection? = null
    private val pendingIce = CopyOnWriteArrayList<IceCandidate>()
    @Volatile var state = PeerConnection.PeerConnectionState.NEW
    @Volatile var remoteVideo: VideoTrack? = null

    init {
        val token = UUID.randomUUID().toString()
        app.backend.sessions[token] = id
        ws = OkHttpClient().newWebSocket(Request.Builder().url(app.backend.url + "/ws").header("Authorization", "Bearer $token").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val f = JSONObject(text)
                    frames += f
                    if (f.optString("type") == "rtc-answer") pc?.let { p -> p.setRemoteDescription(sdpObserver(onSet = { pendingIce.forEach { p.addIceCandidate(it) } }),
                        SessionDescription(SessionDescription.Type.ANSWER, f.getJSONObject("payload").getJSONObject("sdp").getString("sdp"))) }
                    if (f.optString("type") != "rtc-ice") return
                    val c = f.getJSONObject("payload").getJSONObject("candidate")
                    val ice = IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate"))
                    val p = pc
                    if (p?.getRemoteDescription() != null) p.addIceCandidate(ice) else pendingIce += ice
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            })
        compose.waitUntil(60_000) { backend.chats.sockets[id].orEmpty().isNotEmpty() }
    }

    private val backend get() = app.backend

    fun frame(type: String) = frames.lastOrNull { it.optString("type") == type }

    /** It rings: the offer frame arrived. */
    fun awaitOffer(): JSONObject { compose.waitUntil(60_000) { frame("rtc-offer") != null }; return frame("rtc-offer")!! }

    /** The callee and call id of the call this phone placed. */
    private var dialled: Pair<String, String>? = null

    private fun send(type: String, payload: JSONObject) {
        val (to, callId) = dialled ?: frame("rtc-offer")!!.let { it.getString("from") to it.getString("call_id") }
        ws.send(JSONObject().put("type", type).put("to", to).put("call_id", callId).put("payload", payload).toString())
    }

    private fun sdpObserver(onCreate: (SessionDescription) -> Unit = {}, onSet: () -> Unit = {}) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) = onCreate(sdp)
        override fun onSetSuccess() = onSet()
        override fun onCreateFailure(error: String?) = throw AssertionError(error)
        override fun onSetFailure(error: String?) = throw AssertionError(error)
    }

    /** A PeerConnection of this phone with its microphone's track, trickling its ICE to the other phone. */
    private fun connect(f: PeerConnectionFactory): PeerConnection {
        val p = f.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : com.telriRen.gov.np.call.SimplePcObserver() {
            override fun onIceCandidate(candidate: IceCandidate) = send("rtc-ice", JSONObject().put("candidate",
                JSONObject().put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex)))
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) { state = newState }
            override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) { (receiver.track() as? VideoTrack)?.let { remoteVideo = it } }
        })!!
        pc = p
        p.addTrack(f.createAudioTrack("audio0", f.createAudioSource(MediaConstraints())), listOf("stream0"))
        return p
    }

    /** This phone places a voice call to [to], as the caller's CallEngine does: its offer, then the callee's answer (taken as it arrives). */
    fun call(to: String, callId: String) {
        dialled = to to callId
        val p = connect(PeerConnectionFactory.builder().createPeerConnectionFactory())
        p.createOffer(sdpObserver(onCreate = { sdp ->
            p.setLocalDescription(sdpObserver(), sdp)
            send("rtc-offer", JSONObject().put("sdp", JSONObject().put("type", "offer").put("sdp", sdp.description)).put("video", false))
        }), MediaConstraints())
    }

    fun answer() {
        val payload = awaitOffer().getJSONObject("payload")
        val video = payload.optBoolean("video")
        val f = PeerConnectionFactory.builder().createPeerConnectionFactory()
        val p = connect(f)
        if (video) {
            val source = f.createVideoSource(false)
            val camera = Camera2Enumerator(app.ctx).let { it.createCapturer(it.deviceNames[0], null) }
            camera.initialize(null, app.ctx, source.capturerObserver)
            camera.startCapture(640, 360, 15)
            p.addTrack(f.createVideoTrack("video0", source).also { cameraTrack = it }, listOf("stream0"))
        }
        val offerSdp = payload.getJSONObject("sdp").getString("sdp")
        p.setRemoteDescription(sdpObserver(onSet = {
            pendingIce.forEach { p.addIceCandidate(it) }
            p.createAnswer(sdpObserver(onCreate = { sdp ->
                p.setLocalDescription(sdpObserver(), sdp)
                send("rtc-answer", JSONObject().put("sdp", JSONObject().put("type", "answer").put("sdp", sdp.description)).put("video", video))
            }), MediaConstraints())
        }), SessionDescription(SessionDescription.Type.OFFER, offerSdp))
    }

    private var cameraTrack: VideoTrack? = null

    /** This phone's user turns the camera off: its frames stop going out. */
    fun cameraOff() { cameraTrack?.setEnabled(false) }

    /** The code this phone shows: from its own and the caller's DTLS fingerprints. */
    fun securityCode(): String {
        val p = pc!!
        return CallSas.computeCode(CallSas.selectFingerprint(p.getLocalDescription()!!.description)!!, CallSas.selectFingerprint(p.getRemoteDescription()!!.description)!!)
    }

    /** This phone hangs up, as its CallEngine's end() does: the rtc-end frame, then its connection closes. */
    fun hangUp() {
        send("rtc-end", JSONObject().put("reason", "hangup"))
        pc?.close()
    }

    fun close() { ws.close(1000, null) }
}

/** Let the app use the microphone, the camera and notifications, as a user who allowed them. */
internal fun App.grantMedia() = org.robolectric.Shadows.shadowOf(ctx as android.app.Application).grantPermissions(
    android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA, android.Manifest.permission.POST_NOTIFICATIONS)

/** Tap the chat header's voice (or video) call button: the header's own last three buttons, before the global
 *  items (the bell first), are voice, video and the menu. */
internal fun App.tapCallInChat(peerName: String, video: Boolean) {
    val title = compose.onAllNodes(hasText(peerName), useUnmergedTree = true).fetchSemanticsNodes().minByOrNull { it.boundsInRoot.top }!!.boundsInRoot
    val bell = compose.onAllNodes(hasContentDescription("Notifications")).fetchSemanticsNodes().first().boundsInRoot.left
    val row = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .filter { it.boundsInRoot.center.y in title.top..title.bottom && it.boundsInRoot.left >= title.left && it.boundsInRoot.left < bell }
        .sortedBy { it.boundsInRoot.left }.takeLast(3)
    val target: SemanticsNode = row[if (video) 1 else 0]
    compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().indexOfFirst { it.id == target.id }.let { compose.onAllNodes(hasClickAction())[it].performClick() }
    compose.waitForIdle()
}

/** Pick the backdrop tile [label] in the open Backdrop sheet: its label is the tile's click label (the caption under it is not clickable).
 *  Pressed as an accessibility service does: the row scrolls sideways and the photo tile sits past the screen's edge. */
internal fun App.pickBackdrop(label: String) {
    compose.onNode(SemanticsMatcher("the \"$label\" tile") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label })
        .performSemanticsAction(SemanticsActions.OnClick)
    compose.waitForIdle()
}
