/** Stand-in for tests of livekit-android's Room (the served SDK needs native WebRTC): a loopback room; rooms of one JVM with the same server URL and room name meet, and published tracks and data reach the other participants. */
package io.livekit.android.room

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.RoomOptions
import io.livekit.android.e2ee.E2EEManager
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.yield
import livekit.LivekitModels.Encryption

class Room internal constructor(@Suppress("unused") private val appContext: Context, internal val options: RoomOptions) {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = flow.asSharedFlow()
    }

    /** The room's name once connected. */
    var name: String? = null
        private set

    /** A room made with end-to-end encryption options has a manager; its tracks reach the others marked encrypted. */
    val e2eeManager: E2EEManager? = options.e2eeOptions?.let { E2EEManager() }

    val localParticipant: LocalParticipant = LocalParticipant(this)

    private val remotes = ConcurrentHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = remotes.toMap()

    internal var hub: Loopback.Hub? = null
        private set

    internal fun emit(e: RoomEvent) { flow.tryEmit(e) }

    /**
     * Joins the room named by [token]. The stand-in backend's tokens read `room:identity:nonce`; a token
     * without a room and an identity is refused, as a server refuses a token it cannot verify.
     */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        val parts = token.split(':')
        if (parts.size < 3 || parts[0].isBlank() || parts[1].isBlank()) throw Exception("Could not connect: the token names no room")
        // The network round trip: listeners started just before connect are subscribed by the time it answers.
        yield()
        if (hub != null) disconnect()
        name = parts[0]
        localParticipant.identity = Participant.Identity(parts[1])
        val h = Loopback.rooms.getOrPut("$url|${parts[0]}") { Loopback.Hub() }
        hub = h
        h.join(this)
    }

    /** Leaves the room: the others see this participant and its tracks go, and this room reports it was disconnected. */
    fun disconnect() {
        val h = hub ?: return
        hub = null
        h.leave(this)
        remotes.clear()
        emit(RoomEvent.Disconnected(this, null, DisconnectReason.CLIENT_INITIATED))
    }

    fun release() { disconnect() }

    // ── what the hub tells this room about the others ──

    internal fun joined(other: Room) {
        val id = other.localParticipant.identity ?: return
        val rp = RemoteParticipant(id, other.localParticipant.name)
        remotes[id] = rp
        emit(RoomEvent.ParticipantConnected(this, rp))
        other.localParticipant.publications().forEach { published(other, it) }
    }

    internal fun left(other: Room, id: Participant.Identity) {
        val rp = remotes.remove(id) ?: return
        rp.publications().forEach { pub ->
            rp.remove(pub.source)
            pub.track?.let { emit(RoomEvent.TrackUnsubscribed(this, it, pub, rp)) }
            emit(RoomEvent.TrackUnpublished(this, pub, rp))
        }
        emit(RoomEvent.ParticipantDisconnected(this, rp))
    }

    internal fun published(other: Room, local: TrackPublication) {
        val rp = other.localParticipant.identity?.let { remotes[it] } ?: return
        val track = if (local.kind == Track.Kind.VIDEO) RemoteVideoTrack(local.name) else null
        val pub = TrackPublication(track, local.name, local.kind, local.source, rp).also {
            it.muted = local.muted
            it.encryptionType = if (other.e2eeManager?.enabled == true) Encryption.Type.GCM else Encryption.Type.NONE
        }
        rp.put(pub)
        emit(RoomEvent.TrackPublished(this, pub, rp))
        if (track != null) emit(RoomEvent.TrackSubscribed(this, track, pub, rp))
    }

    internal fun muted(other: Room, local: TrackPublication) {
        val rp = other.localParticipant.identity?.let { remotes[it] } ?: return
        val pub = rp.getTrackPublication(local.source) ?: return
        pub.muted = local.muted
        emit(if (local.muted) RoomEvent.TrackMuted(this, pub, rp) else RoomEvent.TrackUnmuted(this, pub, rp))
    }

    internal fun data(other: Room, data: ByteArray, topic: String?) {
        val rp = other.localParticipant.identity?.let { remotes[it] } ?: return
        emit(RoomEvent.DataReceived(this, data, rp, topic))
    }
}

/** The loopback's server: the rooms of this JVM, keyed by server URL and room name. */
internal object Loopback {
    val rooms = ConcurrentHashMap<String, Hub>()

    class Hub {
        private val members = mutableListOf<Room>()

        @Synchronized fun join(r: Room) {
            members.forEach { it.joined(r); r.joined(it) }
            members += r
        }

        @Synchronized fun leave(r: Room) {
            members -= r
            val id = r.localParticipant.identity ?: return
            members.forEach { it.left(r, id) }
        }

        @Synchronized fun others(r: Room): List<Room> = members.filter { it !== r }
    }
}
