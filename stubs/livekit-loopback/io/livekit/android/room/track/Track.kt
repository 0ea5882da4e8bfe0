/** Stand-in for tests of livekit-android's tracks and publications (the served SDK needs native WebRTC): tracks that carry no media, published into the loopback room. */
package io.livekit.android.room.track

import io.livekit.android.room.participant.Participant
import java.lang.ref.WeakReference
import java.util.UUID
import livekit.LivekitModels.Encryption
import livekit.org.webrtc.VideoProcessor

abstract class Track(name: String, val kind: Kind) {
    enum class Kind { AUDIO, VIDEO, UNRECOGNIZED }
    enum class Source { UNKNOWN, CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO }

    val name: String = name
    val sid: String = "TR_" + UUID.randomUUID().toString().take(12)
    var enabled: Boolean = true
    open fun start() { enabled = true }
    open fun stop() { enabled = false }
    open fun dispose() { enabled = false }
}

abstract class VideoTrack(name: String) : Track(name, Kind.VIDEO)

/** A camera track; capture is a flag, facing follows [switchCamera]. The processor would see each frame. */
class LocalVideoTrack internal constructor(name: String, options: LocalVideoTrackOptions, internal val processor: VideoProcessor?) : VideoTrack(name) {
    var options: LocalVideoTrackOptions = options
        private set
    var capturing = false
        private set
    fun startCapture() { capturing = true }
    fun stopCapture() { capturing = false }
    override fun stop() { super.stop(); capturing = false }
    fun switchCamera(deviceId: String? = null, position: CameraPosition? = null) {
        options = options.copy(deviceId = deviceId ?: options.deviceId, position = position ?: options.position)
    }
}

/** Another participant's video, as subscribed in this room. */
class RemoteVideoTrack internal constructor(name: String) : VideoTrack(name)

class LocalAudioTrack internal constructor(name: String) : Track(name, Kind.AUDIO)

open class TrackPublication(track: Track?, val name: String, val kind: Track.Kind, val source: Track.Source, participant: Participant) {
    open val track: Track? = track
    val sid: String = track?.sid ?: ("TR_" + UUID.randomUUID().toString().take(12))
    open var muted: Boolean = false
        internal set
    /** How the publisher encrypted the track's media. */
    var encryptionType: Encryption.Type = Encryption.Type.NONE
        internal set
    val participant: WeakReference<Participant> = WeakReference(participant)
}

/** A publication of the local participant's own track. */
class LocalTrackPublication internal constructor(track: Track, name: String, kind: Track.Kind, source: Track.Source, participant: Participant) :
    TrackPublication(track, name, kind, source, participant)
