package com.telriRen.gov.np.core.jhalak

import android.content.Context
import com.telriRen.gov.np.media.backdrop.LiveKitBackdropProcessor
import com.telriRen.gov.np.media.backdrop.publishCameraWithBackdrop
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoPreset169
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * The client half of a Jhalak live. It owns the LiveKit [Room] for one broadcast — either the
 * streamer's own, in which case it publishes the camera through the backdrop processor, or a
 * viewer's, in which case it subscribes to the camera and listens for chat.
 *
 * Everything is mirrored into [state].
 */
class JhalakLiveSession(private val appCtx: Context, val publisher: Boolean) {

    enum class Phase { Idle, Connecting, Live, Reconnecting, Ended, Failed }

    data class ChatLine(
        val id: Long,
        val name: String,
        val text: String,
        val ts: Long,
        val identity: String,
        val mine: Boolean,
    )

    data class Snapshot(
        val phase: Phase = Phase.Idle,
        val live: JhalakApi.Live? = null,
        val canChat: Boolean = false,
        val camOn: Boolean = false,
        val micOn: Boolean = false,
        val front: Boolean = true,
        val chat: List<ChatLine> = emptyList(),
        val error: String? = null,
        /** Bumped whenever what the room shows changes, so the UI re-reads the room. */
        val rev: Long = 0L,
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _state = MutableStateFlow(Snapshot())
    val state: StateFlow<Snapshot> = _state.asStateFlow()

    /** Exposed read-only; set by [newRoom] and cleared by [release]. */
    var room: Room? = null
        private set

    private var backdrop: LiveKitBackdropProcessor? = null
    /**
     * Made on first use and reused until release disposes it.
     */
    private fun backdropProcessor(): LiveKitBackdropProcessor =
        backdrop ?: LiveKitBackdropProcessor(appCtx).also { backdrop = it }

    private var poll: Job? = null
    private var chatSeq = 0L
    private var myName: String = ""

    /**
     * The read and the write are not one atomic step; the session's coroutines all run on
     * Dispatchers.Main, so they never interleave.
     */
    private fun set(f: (Snapshot) -> Snapshot) {
        _state.value = f(_state.value)
    }

    /**
     * Viewers get adaptive stream and publishers get dynacast; video is published at 720p with
     * 180p and 360p simulcast layers.
     */
    private fun newRoom(): Room = LiveKit.create(
        appCtx,
        RoomOptions(
            adaptiveStream = !publisher,
            dynacast = publisher,
            videoTrackPublishDefaults = VideoTrackPublishDefaults(
                videoEncoding = VideoPreset169.H720.encoding,
                simulcast = true,
                simulcastLayers = listOf(
                    VideoPreset169.H180,
                    VideoPreset169.H360,
                ),
            ),
        ),
    ).also { room = it }

    // ────────────────────────────────────────────────────────────────────────────────────────────
    // Going live / watching
    // ────────────────────────────────────────────────────────────────────────────────────────────

    fun start(title: String, visibility: String, chatEnabled: Boolean, displayName: String) {
        myName = displayName
        set { it.copy(phase = Phase.Connecting, error = null) }
        scope.launch {
            try {
                val token = JhalakApi.goLive(title, visibility, chatEnabled)
                set { it.copy(live = token.live, canChat = token.live.chat_enabled) }
                val r = newRoom()
                // Collection starts before connect, so events raised while connecting still move
                // the phase and rev.
                listen(r)
                r.connect(token.livekit.url, token.livekit.token)
                // Publish the camera through the backdrop processor, front-facing.
                r.publishCameraWithBackdrop(backdropProcessor(), true)
                r.localParticipant.setMicrophoneEnabled(true)
                set { it.copy(phase = Phase.Live, camOn = true, micOn = true, rev = it.rev + 1) }
                startPolling(token.live.id)
            } catch (e: Exception) {
                _state.value.live?.id?.let { id -> runCatching { JhalakApi.endLive(id) } }
                set { it.copy(phase = Phase.Failed, error = e.message ?: "Couldn't start the live stream.") }
            }
        }
    }

    fun watch(liveId: String, displayName: String) {
        myName = displayName
        set { it.copy(phase = Phase.Connecting, error = null) }
        scope.launch {
            try {
                val live = JhalakApi.live(liveId)
                set { it.copy(live = live) }
                // Any status other than "live" ends the session here, without asking for a token.
                if (live.status != "live") {
                    set { it.copy(phase = Phase.Ended) }
                    return@launch
                }
                val token = JhalakApi.liveToken(liveId)
                // A viewer may chat only when the token allows it and the live has chat enabled.
                set { it.copy(canChat = token.can_chat && live.chat_enabled) }
                val r = newRoom()
                listen(r)
                r.connect(token.livekit.url, token.livekit.token)
                set { it.copy(phase = Phase.Live, rev = it.rev + 1) }
                startPolling(liveId)
            } catch (e: Exception) {
                set { it.copy(phase = Phase.Failed, error = e.message ?: "Couldn't open this live stream.") }
            }
        }
    }

    // ────────────────────────────────────────────────────────────────────────────────────────────
    // Room events → state
    // ────────────────────────────────────────────────────────────────────────────────────────────

    private fun listen(r: Room) {
        scope.launch {
            r.events.events.collect { ev ->
                when (ev) {
                    is RoomEvent.ParticipantConnected,
                    is RoomEvent.ParticipantDisconnected,
                    is RoomEvent.TrackPublished,
                    is RoomEvent.TrackUnpublished,
                    is RoomEvent.TrackSubscribed,
                    is RoomEvent.TrackUnsubscribed,
                    is RoomEvent.TrackMuted,
                    is RoomEvent.TrackUnmuted -> set { it.copy(rev = it.rev + 1) }

                    is RoomEvent.Reconnecting -> set { it.copy(phase = Phase.Reconnecting) }
                    is RoomEvent.Reconnected -> set { it.copy(phase = Phase.Live, rev = it.rev + 1) }
                    is RoomEvent.Disconnected -> set {
                        // A disconnect must not replace a Failed error, or repeat Ended after
                        // end() or after the poll saw a viewer's live end.
                        if (it.phase == Phase.Ended || it.phase == Phase.Failed) it
                        else it.copy(phase = Phase.Ended)
                    }
                    is RoomEvent.DataReceived -> if (ev.topic == TOPIC) onChat(ev.data, ev.participant)
                    else -> Unit
                }
            }
        }
    }

    // Chat frames are JSON objects with type, text, name and ts.
    private fun onChat(data: ByteArray, from: Participant?) {
        // A frame that is not valid JSON is dropped silently.
        runCatching {
            val o = JSONObject(String(data, Charsets.UTF_8))
            if (o.optString("type") != "chat") return@runCatching
            // Text is trimmed, then cut to MAX_CHAT characters; a frame left empty adds no line.
            val text = o.optString("text").trim().take(MAX_CHAT)
            if (text.isEmpty()) return@runCatching
            append(
                ChatLine(
                    id = ++chatSeq,
                    name = o.optString("name").trim().take(60).ifEmpty { "Viewer" },
                    text = text,
                    ts = o.optLong("ts", System.currentTimeMillis()),
                    identity = from?.identity?.value.orEmpty(),
                    mine = false,
                )
            )
        }
    }

    private fun append(line: ChatLine) {
        // Keep only the latest 200 lines.
        set { it.copy(chat = (it.chat + line).takeLast(200)) }
    }

    fun sendChat(text: String) {
        val body = text.trim().take(MAX_CHAT)
        val r = room ?: return
        // Chat is sent only when text remains after trimming and chatting is allowed; otherwise
        // nothing happens.
        if (body.isEmpty() || !_state.value.canChat) return
        val payload = JSONObject()
            .put("type", "chat")
            .put("text", body)
            .put("name", myName.ifBlank { "Viewer" })
            .put("ts", System.currentTimeMillis())
            .toString()
            .toByteArray(Charsets.UTF_8)
        scope.launch {
            val result = r.localParticipant.publishData(payload, DataPublishReliability.RELIABLE, topic = TOPIC)
            // The sender's own line is added only after the publish succeeds; on failure only the
            // error is set.
            if (result.isSuccess) {
                append(
                    ChatLine(
                        id = ++chatSeq,
                        name = myName.ifBlank { "You" },
                        text = body,
                        ts = System.currentTimeMillis(),
                        identity = r.localParticipant.identity?.value.orEmpty(),
                        mine = true,
                    )
                )
            } else {
                set { s -> s.copy(error = "Message not sent.") }
            }
        }
    }

    // ────────────────────────────────────────────────────────────────────────────────────────────
    // Live control
    // ────────────────────────────────────────────────────────────────────────────────────────────

    /** Refresh the live record every ten seconds — the room events cover the fast-moving state. */
    private fun startPolling(liveId: String) {
        // A second call replaces the loop, so only one poll runs at a time.
        poll?.cancel()
        poll = scope.launch {
            while (isActive) {
                // The delay comes first, so the first refresh arrives ten seconds after going
                // live.
                delay(10_000)
                runCatching { JhalakApi.live(liveId) }.onSuccess { live ->
                    set { it.copy(live = live) }
                    // The stream has ended: a viewer leaves the room.
                    if (live.status == "ended" && !publisher) {
                        set { s -> s.copy(phase = Phase.Ended) }
                        room?.disconnect()
                    }
                }
            }
        }
    }

    /**
     * The camera publication to render: the local one for the streamer, the first remote one
     * with a subscribed track for a viewer.
     */
    fun videoPublication(): Pair<Participant, TrackPublication>? {
        val r = room ?: return null
        return if (publisher) {
            val p = r.localParticipant
            val pub = p.getTrackPublication(Track.Source.CAMERA) ?: return null
            p to pub
        } else {
            // A viewer sees null until some remote camera track is subscribed.
            r.remoteParticipants.values.firstNotNullOfOrNull { p ->
                p.getTrackPublication(Track.Source.CAMERA)?.takeIf { it.track != null }?.let { p to it }
            }
        }
    }

    fun flipCamera() {
        val r = room ?: return
        val track = r.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack
            ?: return
        // The new facing is taken from the stored state, not read from the camera.
        val toFront = !_state.value.front
        runCatching { track.switchCamera(position = if (toFront) CameraPosition.FRONT else CameraPosition.BACK) }
            .onSuccess { set { it.copy(front = toFront, rev = it.rev + 1) } }
            .onFailure { e -> set { it.copy(error = e.message ?: "Couldn't switch the camera.") } }
    }

    fun toggleMic() {
        val r = room ?: return
        val next = !_state.value.micOn
        // micOn flips at once, without waiting for the call to finish.
        scope.launch { runCatching { r.localParticipant.setMicrophoneEnabled(next) } }
        set { it.copy(micOn = next) }
    }

    fun toggleCamera() {
        val r = room ?: return
        val next = !_state.value.camOn
        scope.launch {
            runCatching {
                // Turning the camera on as the streamer publishes again through the backdrop,
                // keeping the current facing; turning it off, or any viewer call, uses
                // setCameraEnabled.
                if (next && publisher) r.publishCameraWithBackdrop(backdropProcessor(), _state.value.front)
                else r.localParticipant.setCameraEnabled(next)
            }
        }
        set { it.copy(camOn = next, rev = it.rev + 1) }
    }

    fun end(onDone: () -> Unit = {}) {
        // The id is read before the coroutine starts, from the state as it is when end is called.
        val id = _state.value.live?.id
        scope.launch {
            if (publisher && id != null) {
                // A failed server call does not stop the disconnect or the move to Ended.
                runCatching { JhalakApi.endLive(id) }
            }
            runCatching { room?.disconnect() }
            set { it.copy(phase = Phase.Ended) }
            onDone()
        }
    }

    /**
     * Tears everything down: ends a broadcast that is still on air, leaves and releases the room,
     * disposes the backdrop processor and cancels the scope.
     */
    fun release() {
        poll?.cancel()
        // A streamer leaving while still on air ends the live on the server.
        val s = _state.value
        val id = s.live?.id
        // Only a broadcast still on air or still connecting is ended here; after end() the phase
        // is already Ended, so the server is not asked twice.
        if (publisher && id != null && (s.phase == Phase.Live || s.phase == Phase.Reconnecting || s.phase == Phase.Connecting)) {
            // The session scope is cancelled a few lines below, so the end call gets its own IO
            // scope; it still runs after release returns, and its outcome is ignored.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                runCatching { JhalakApi.endLive(id) }
            }
        }
        // The field is cleared before disconnecting, so sendChat, the toggles and videoPublication
        // return early from now on.
        val r = room
        room = null
        runCatching { r?.disconnect() }
        runCatching { r?.release() }
        backdrop?.dispose()
        backdrop = null
        scope.cancel()
    }

    companion object {
        const val TOPIC = "jhalak-chat"
        const val MAX_CHAT = 300
    }
}
