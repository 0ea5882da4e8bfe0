/** Stand-in for tests of org.webrtc (stream-webrtc-android) RTP objects, SDP, ICE candidates and stats, in plain JVM code instead of the native library. */
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK;
        fun canonicalForm(): String = name.lowercase()
    }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String) {
    override fun toString() = "$sdpMid:$sdpMLineIndex:$sdp"
}

class RTCStats(private val timestampUs: Long, private val type: String, private val id: String, private val members: Map<String, Any>) {
    fun getTimestampUs(): Double = timestampUs.toDouble()
    fun getType(): String = type
    fun getId(): String = id
    fun getMembers(): Map<String, Any> = members
    override fun toString() = "$type $id $members"
}

class RTCStatsReport(private val timestampUs: Long, private val stats: Map<String, RTCStats>) {
    fun getTimestampUs(): Double = timestampUs.toDouble()
    fun getStatsMap(): Map<String, RTCStats> = stats
}

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class RtpParameters internal constructor(@JvmField val transactionId: String, @JvmField var degradationPreference: DegradationPreference?,
                                         @JvmField val encodings: List<Encoding>) {
    enum class DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

    class Encoding(@JvmField var rid: String?, @JvmField var active: Boolean, @JvmField var scaleResolutionDownBy: Double?) {
        @JvmField var maxBitrateBps: Int? = null
        @JvmField var minBitrateBps: Int? = null
        @JvmField var maxFramerate: Int? = null

        internal fun copy() = Encoding(rid, active, scaleResolutionDownBy).also {
            it.maxBitrateBps = maxBitrateBps; it.minBitrateBps = minBitrateBps; it.maxFramerate = maxFramerate
        }
    }
}

class RtpCapabilities internal constructor(@JvmField var codecs: List<CodecCapability>) {
    class CodecCapability {
        @JvmField var preferredPayloadType = 0
        @JvmField var name: String = ""
        @JvmField var kind: MediaStreamTrack.MediaType? = null
        @JvmField var clockRate: Int? = null
        @JvmField var numChannels: Int? = null
        @JvmField var parameters: Map<String, String> = emptyMap()
        @JvmField var mimeType: String = ""
    }
}

/** What a sender sends: its track and the encoding the app may cap (bitrate, frame rate). */
class RtpSender internal constructor(@Volatile internal var track: MediaStreamTrack?) {
    internal var params = RtpParameters("tx0", RtpParameters.DegradationPreference.BALANCED, listOf(RtpParameters.Encoding(null, true, null)))

    fun track(): MediaStreamTrack? = track
    /**
     * The same stored transaction id comes back on every call in this stub, while the library
     * makes a fresh one each time.
     */
    @Synchronized fun getParameters(): RtpParameters = RtpParameters(params.transactionId, params.degradationPreference, params.encodings.map { it.copy() })
    /**
     * Any parameters are stored and true is always returned in this stub, whereas the library
     * returns false when the transaction id does not match its last getParameters result or a
     * value is invalid.
     */
    @Synchronized fun setParameters(parameters: RtpParameters): Boolean {
        params = RtpParameters(parameters.transactionId, parameters.degradationPreference, parameters.encodings.map { it.copy() }); return true
    }
}

class RtpReceiver internal constructor(internal val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack = track
}

class RtpTransceiver internal constructor(internal val kind: MediaStreamTrack.MediaType, internal var direction: RtpTransceiverDirection,
                                          internal val sender: RtpSender, internal val receiver: RtpReceiver) {
    enum class RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    class RtpTransceiverInit @JvmOverloads constructor(internal val direction: RtpTransceiverDirection = RtpTransceiverDirection.SEND_RECV,
                                                       internal val streamIds: List<String> = emptyList())

    @Volatile internal var mid: String? = null
    @Volatile internal var codecPreferences: List<RtpCapabilities.CodecCapability> = emptyList()
    @Volatile internal var announced = false

    fun getMid(): String? = mid
    fun getMediaType(): MediaStreamTrack.MediaType = kind
    fun getSender(): RtpSender = sender
    fun getReceiver(): RtpReceiver = receiver
    fun getDirection(): RtpTransceiverDirection = direction
    fun setCodecPreferences(codecs: List<RtpCapabilities.CodecCapability>?) { codecPreferences = codecs.orEmpty() }
}
