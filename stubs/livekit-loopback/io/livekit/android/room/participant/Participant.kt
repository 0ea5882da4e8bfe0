/** Stand-in for tests of livekit-android's participants (the served SDK needs native WebRTC): the local participant publishes into the loopback room, remote ones mirror the other rooms' local participants. */
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.concurrent.ConcurrentHashMap
import livekit.org.webrtc.VideoProcessor

open class Participant(identity: Identity?, name: String?) {
    @JvmInline value class Identity(val value: String)

    var identity: Identity? = identity
        internal set
    var name: String? = name
        internal set

    private val pubs = ConcurrentHashMap<Track.Source, TrackPublication>()
    internal fun publications(): List<TrackPublication> = pubs.values.toList()
    internal fun put(pub: TrackPublication) { pubs[pub.source] = pub }
    internal fun remove(source: Track.Source): TrackPublication? = pubs.remove(source)

    open fun getTrackPublication(source: Track.Source): TrackPublication? = pubs[source]
}

class RemoteParticipant internal constructor(identity: Identity, name: String?) : Participant(identity, name)

class LocalParticipant internal constructor(private val room: Room) : Participant(null, null) {
    interface PublishListener

    override fun getTrackPublication(source: Track.Source): LocalTrackPublication? = super.getTrackPublication(source) as LocalTrackPublication?

    val videoTrackCaptureDefaults: LocalVideoTrackOptions get() = room.options.videoTrackCaptureDefaults ?: LocalVideoTrackOptions()
    val videoTrackPublishDefaults: VideoTrackPublishDefaults get() = room.options.videoTrackPublishDefaults ?: VideoTrackPublishDefaults()

    fun createVideoTrack(name: String = "", options: LocalVideoTrackOptions = videoTrackCaptureDefaults, videoProcessor: VideoProcessor? = null): LocalVideoTrack =
        LocalVideoTrack(name, options, videoProcessor)

    /** Publishes [track]; false when not in a room. */
    suspend fun publishVideoTrack(track: LocalVideoTrack, options: VideoTrackPublishOptions = VideoTrackPublishOptions(null, videoTrackPublishDefaults), publishListener: PublishListener? = null): Boolean =
        publish(LocalTrackPublication(track, track.name, Track.Kind.VIDEO, options.source ?: Track.Source.CAMERA, this))

    /**
     * Publishes with no encoding settings and calls no listener: publishVideoTrack keeps only the
     * source of its options and ignores its PublishListener, whereas livekit-android sends the
     * track with those options and reports success or failure to the listener.
     */
    private fun publish(pub: LocalTrackPublication): Boolean {
        val h = room.hub ?: return false
        put(pub)
        h.others(room).forEach { it.published(room, pub) }
        return true
    }

    private fun setMuted(pub: LocalTrackPublication, muted: Boolean) {
        pub.muted = muted
        if (muted) pub.track?.stop() else pub.track?.start()
        room.hub?.others(room)?.forEach { it.muted(room, pub) }
    }

    /** Turns the camera on (publishing it the first time) or mutes it. */
    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        val pub = getTrackPublication(Track.Source.CAMERA)
        if (pub != null) { setMuted(pub, !enabled); return true }
        if (!enabled) return true
        val track = createVideoTrack("camera", videoTrackCaptureDefaults.copy(position = videoTrackCaptureDefaults.position ?: CameraPosition.FRONT))
        track.startCapture()
        return publishVideoTrack(track)
    }

    /** Turns the microphone on (publishing it the first time) or mutes it. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        val pub = getTrackPublication(Track.Source.MICROPHONE)
        if (pub != null) { setMuted(pub, !enabled); return true }
        if (!enabled) return true
        val track = LocalAudioTrack("microphone")
        return publish(LocalTrackPublication(track, track.name, Track.Kind.AUDIO, Track.Source.MICROPHONE, this))
    }

    /** Sends [data] to the room's other participants (only to [identities] when given); fails when not in a room. */
    suspend fun publishData(
        data: ByteArray,
        reliability: DataPublishReliability = DataPublishReliability.RELIABLE,
        topic: String? = null,
        identities: List<Identity>? = null,
    ): Result<Unit> {
        // The reliability argument is ignored and each message reaches every addressed peer at
        // once, whereas livekit-android sends RELIABLE and LOSSY data over separate reliable and
        // lossy channels.
        val h = room.hub ?: return Result.failure(IllegalStateException("not connected"))
        h.others(room)
            .filter { o -> identities == null || o.localParticipant.identity in identities }
            .forEach { it.data(room, data, topic) }
        return Result.success(Unit)
    }
}
