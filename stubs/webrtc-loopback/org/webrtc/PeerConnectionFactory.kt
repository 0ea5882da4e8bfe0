/** Stand-in for tests of org.webrtc.PeerConnectionFactory (stream-webrtc-android): makes the loopback's PeerConnections, sources and tracks, in plain JVM code instead of the native library. */
package org.webrtc

import android.content.Context
import java.util.UUID

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor(private val context: Context) {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(applicationContext: Context): Builder = Builder(applicationContext)
        }
    }

    class Builder internal constructor() {
        private var encoderFactory: VideoEncoderFactory? = null
        fun setVideoEncoderFactory(videoEncoderFactory: VideoEncoderFactory?): Builder { encoderFactory = videoEncoderFactory; return this }
        /**
         * The decoder factory is dropped in this stub, unlike the library, which uses it to decode
         * received video.
         */
        fun setVideoDecoderFactory(videoDecoderFactory: VideoDecoderFactory?): Builder = this
        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    /** The video codecs every loopback end can send and receive, with their payload types. */
    internal val videoCodecs: List<RtpCapabilities.CodecCapability> = listOf(
        codec(96, "VP8"), codec(98, "VP9"),
        codec(100, "H264", mapOf("level-asymmetry-allowed" to "1", "packetization-mode" to "1", "profile-level-id" to "42e01f")),
        codec(102, "H264", mapOf("level-asymmetry-allowed" to "1", "packetization-mode" to "0", "profile-level-id" to "42e01f")),
        codec(97, "rtx"), codec(103, "red"), codec(104, "ulpfec"),
    )

    private fun codec(pt: Int, name: String, params: Map<String, String> = emptyMap()) = RtpCapabilities.CodecCapability().apply {
        preferredPayloadType = pt; this.name = name; kind = MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO; clockRate = 90000
        parameters = params; mimeType = "video/$name"
    }

    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(this, observer)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource()
    /**
     * The track id gets a random suffix in this stub, while the library keeps the id it is given.
     */
    fun createVideoTrack(id: String, source: VideoSource): VideoTrack = VideoTrack(id + "-" + UUID.randomUUID()).also { source.tracks += it }

    /**
     * Audio gives an empty codec list in this stub, while the library reports its audio codecs.
     */
    fun getRtpSenderCapabilities(mediaType: MediaStreamTrack.MediaType): RtpCapabilities =
        RtpCapabilities(if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) videoCodecs else emptyList())

    fun getRtpReceiverCapabilities(mediaType: MediaStreamTrack.MediaType): RtpCapabilities = getRtpSenderCapabilities(mediaType)

    fun dispose() {}

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder(): Builder = Builder()
    }
}
