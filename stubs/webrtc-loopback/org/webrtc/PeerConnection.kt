/** Stand-in for tests of org.webrtc.PeerConnection (stream-webrtc-android): a loopback that joins two PeerConnections of the same JVM through the SDP and ICE the app relays, in plain JVM code instead of the native library. */
package org.webrtc

import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The network between the loopback's peers, set by a test: the bandwidth the sender may use (what the
 * bandwidth estimate reports), the round trip and the share of packets lost.
 */
object Loopback {
    @Volatile @JvmField var linkBps: Long = 5_000_000
    @Volatile @JvmField var rttMs: Double = 40.0
    @Volatile @JvmField var lossPct: Double = 0.0
    internal val open = CopyOnWriteArrayList<PeerConnection>()
    internal val lock = Any()

    fun reset() { linkBps = 5_000_000; rttMs = 40.0; lossPct = 0.0 }
}

class PeerConnection internal constructor(private val factory: PeerConnectionFactory, private val observer: Observer) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    class IceServer private constructor(@JvmField val urls: List<String>, @JvmField val username: String, @JvmField val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String): Builder { this.username = username; return this }
            fun setPassword(password: String): Builder { this.password = password; return this }
            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(uri: String): Builder = Builder(listOf(uri))
            @JvmStatic fun builder(urls: List<String>): Builder = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>) {
        @JvmField var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
        @JvmField var continualGatheringPolicy: ContinualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
        /**
         * Neither the 200 here nor any other field of this configuration is ever read by the stub,
         * and the constructor takes no configuration at all. The library's own default for
         * audioJitterBufferMaxPackets is 50, and it passes the whole configuration to the native
         * peer connection.
         */
        @JvmField var audioJitterBufferMaxPackets: Int = 200
        @JvmField var audioJitterBufferFastAccelerate: Boolean = false
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onConnectionChange(newState: PeerConnectionState) {}
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {}
    }

    // ---- the loopback's state --------------------------------------------------
    private val signaling = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "loopback-signaling").apply { isDaemon = true } }
    private val transceivers = CopyOnWriteArrayList<RtpTransceiver>()
    private val sessionId = (SecureRandom().nextLong() and Long.MAX_VALUE).toString()
    internal val ufrag = UUID.randomUUID().toString().replace("-", "").take(8)
    private val pwd = UUID.randomUUID().toString().replace("-", "")
    /** The SHA-256 fingerprint of this end's DTLS certificate. */
    internal val fingerprint = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString(":") { "%02X".format(it) }
    @Volatile private var local: SessionDescription? = null
    @Volatile private var remote: SessionDescription? = null
    @Volatile private var remoteSections: List<Section> = emptyList()
    @Volatile private var remoteCandidates = 0
    @Volatile private var state = PeerConnectionState.NEW
    @Volatile private var peer: PeerConnection? = null
    @Volatile private var closed = false
    @Volatile private var maxBitrateBps: Int? = null

    // What went out: counted as it is sent (video at the encoder's rate, capped by the link; audio at 32 kbps).
    private var videoBytes = 0.0
    private var audioBytes = 0.0
    private var accruedAt = 0L
    private val videoFrameTimes = ArrayDeque<Long>()
    @Volatile private var lastFrameW = 0
    @Volatile private var lastFrameH = 0
    @Volatile private var framesSent = 0L
    private val forwards = mutableListOf<Pair<VideoTrack, VideoSink>>()

    init { Loopback.open += this }

    fun getLocalDescription(): SessionDescription? = local
    fun getRemoteDescription(): SessionDescription? = remote
    fun getTransceivers(): List<RtpTransceiver> = transceivers.toList()
    fun connectionState(): PeerConnectionState = state

    /**
     * The min and current arguments are ignored, only max is kept, and the call always returns
     * true. The library hands all three values to the native layer and returns what that layer
     * reports.
     */
    fun setBitrate(min: Int?, current: Int?, max: Int?): Boolean { maxBitrateBps = max; return true }

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        val t = transceivers.firstOrNull { it.kind == track.kind && it.sender.track == null && it.mid != null }
            ?: newTransceiver(track.kind, RtpTransceiver.RtpTransceiverDirection.SEND_RECV).also { transceivers += it }
        t.sender.track = track
        if (t.direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY) t.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV
        streamIdOf[t] = streamIds.firstOrNull() ?: "stream"
        if (track is VideoTrack) {
            val sink = VideoSink { f -> onLocalVideoFrame(t, f) }
            track.addSink(sink)
            synchronized(forwards) { forwards += track to sink }
        }
        return t.sender
    }
    private val streamIdOf = java.util.concurrent.ConcurrentHashMap<RtpTransceiver, String>()

    fun addTransceiver(mediaType: MediaStreamTrack.MediaType, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver =
        newTransceiver(mediaType, init.direction).also { transceivers += it }

    private fun newTransceiver(kind: MediaStreamTrack.MediaType, dir: RtpTransceiver.RtpTransceiverDirection): RtpTransceiver {
        val remoteTrack = if (kind == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) VideoTrack("remote-video-" + UUID.randomUUID()) else AudioTrack("remote-audio-" + UUID.randomUUID())
        return RtpTransceiver(kind, dir, RtpSender(null), RtpReceiver(remoteTrack))
    }

    /**
     * The constraints argument is never read here, in createAnswer below, or anywhere else in the
     * stub. In the library, constraints given to createOffer and createAnswer reach the native
     * code and can change the description it produces.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        signaling.execute {
            transceivers.forEachIndexed { i, t -> if (t.mid == null) t.mid = nextMid(i) }
            observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, buildSdp(offer = true)))
        }
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        signaling.execute {
            if (remote?.type != SessionDescription.Type.OFFER) observer.onCreateFailure("CreateAnswer called without a remote offer")
            else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, buildSdp(offer = false)))
        }
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        signaling.execute {
            val problem = parseProblem(sdp.description)
            if (problem != null) { observer.onSetFailure(problem); return@execute }
            local = sdp
            observer.onSetSuccess()
            this.observer.onSignalingChange(if (sdp.type == SessionDescription.Type.OFFER) SignalingState.HAVE_LOCAL_OFFER else SignalingState.STABLE)
            // Gathering: one host candidate for the bundled transport, a moment later.
            this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
            signaling.schedule({
                if (closed) return@schedule
                val port = 40000 + (ufrag.hashCode() and 0x3FFF)
                this.observer.onIceCandidate(IceCandidate(transceivers.firstOrNull()?.mid ?: "0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host generation 0 ufrag $ufrag network-id 1"))
                this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
            }, 30, TimeUnit.MILLISECONDS)
            tryConnect()
        }
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        signaling.execute {
            val problem = parseProblem(sdp.description)
            if (problem != null) { observer.onSetFailure(problem); return@execute }
            val sections = parse(sdp.description)
            remote = sdp
            remoteSections = sections
            // Unified plan: each remote m-section joins the local transceiver with its mid, else a free one of its kind, else a new one.
            for (s in sections) {
                val t = transceivers.firstOrNull { it.mid == s.mid }
                    ?: transceivers.firstOrNull { it.mid == null && it.kind == s.kind }?.also { it.mid = s.mid }
                    ?: newTransceiver(s.kind, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY).also { it.mid = s.mid; transceivers += it }
                if (s.sends && !t.announced) {
                    t.announced = true
                    this.observer.onAddTrack(t.receiver, arrayOf(MediaStream(s.stream ?: "stream")))
                }
            }
            observer.onSetSuccess()
            this.observer.onSignalingChange(if (sdp.type == SessionDescription.Type.OFFER) SignalingState.HAVE_REMOTE_OFFER else SignalingState.STABLE)
            tryConnect()
        }
    }

    /**
     * The candidate's string, sdpMid and index are never read; each call only bumps a counter that
     * tryConnect checks against zero. The library parses the candidate and can reject a malformed
     * one, whereas this stub accepts any candidate once a remote description is set.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remote == null || closed) return false
        signaling.execute { remoteCandidates++; tryConnect() }
        return true
    }

    fun getStats(callback: RTCStatsCollectorCallback) {
        signaling.execute { callback.onStatsDelivered(report()) }
    }

    fun close() {
        if (closed) return
        closed = true
        Loopback.open -= this
        synchronized(forwards) { forwards.forEach { (t, s) -> t.removeSink(s) }; forwards.clear() }
        state = PeerConnectionState.CLOSED
        // The other end stops hearing this one: its transport goes quiet, then disconnected.
        peer?.let { p -> runCatching { p.signaling.schedule({ p.lost() }, 500, TimeUnit.MILLISECONDS) } }
        peer = null
        signaling.shutdown()
    }

    /**
     * dispose only closes here. In the library, dispose also disposes the transceivers, senders
     * and receivers and frees the native object, so calls made after it are not allowed.
     */
    fun dispose() = close()

    private fun lost() {
        if (closed || state != PeerConnectionState.CONNECTED) return
        state = PeerConnectionState.DISCONNECTED
        observer.onIceConnectionChange(IceConnectionState.DISCONNECTED)
        observer.onConnectionChange(PeerConnectionState.DISCONNECTED)
    }

    // ---- connecting -------------------------------------------------------------
    /**
     * ICE and DTLS over the loopback: once both ends hold each other's descriptions and either has a
     * candidate of the other, they connect, and DTLS succeeds only when each end's certificate has the
     * fingerprint the other's remote description names.
     */
    private fun tryConnect() {
        val connectTo: PeerConnection
        synchronized(Loopback.lock) {
            if (closed || state != PeerConnectionState.NEW || local == null || remote == null) return
            val remoteUfrag = remoteSections.firstOrNull()?.ufrag ?: return
            val p = Loopback.open.firstOrNull { it !== this && it.ufrag == remoteUfrag } ?: return
            if (p.local == null || p.remote == null || p.state != PeerConnectionState.NEW) return
            if (p.remoteSections.firstOrNull()?.ufrag != ufrag) return
            if (remoteCandidates == 0 && p.remoteCandidates == 0) return
            val dtlsOk = remoteSections.all { it.fingerprint == p.fingerprint } && p.remoteSections.all { it.fingerprint == fingerprint }
            for (pc in listOf(this, p)) pc.state = if (dtlsOk) PeerConnectionState.CONNECTING else PeerConnectionState.FAILED
            if (dtlsOk) { peer = p; p.peer = this }
            connectTo = p
            if (!dtlsOk) {
                for (pc in listOf(this, p)) pc.signaling.execute {
                    pc.observer.onIceConnectionChange(IceConnectionState.CHECKING)
                    pc.observer.onConnectionChange(PeerConnectionState.FAILED)
                }
                return
            }
        }
        for (pc in listOf(this, connectTo)) pc.signaling.execute {
            pc.observer.onIceConnectionChange(IceConnectionState.CHECKING)
            pc.observer.onConnectionChange(PeerConnectionState.CONNECTING)
            pc.signaling.schedule({
                if (pc.closed) return@schedule
                synchronized(pc) { pc.accruedAt = System.nanoTime() }
                pc.state = PeerConnectionState.CONNECTED
                pc.observer.onIceConnectionChange(IceConnectionState.CONNECTED)
                pc.observer.onConnectionChange(PeerConnectionState.CONNECTED)
            }, Loopback.rttMs.toLong().coerceAtLeast(1), TimeUnit.MILLISECONDS)
        }
    }

    // ---- media --------------------------------------------------------------------
    private fun sends(t: RtpTransceiver): Boolean {
        val mid = t.mid ?: return false
        val mine = parse(local?.description ?: return false).firstOrNull { it.mid == mid } ?: return false
        val theirs = remoteSections.firstOrNull { it.mid == mid } ?: return false
        return mine.sends && theirs.receives && t.sender.track != null
    }

    private fun onLocalVideoFrame(t: RtpTransceiver, frame: VideoFrame) {
        val p = peer ?: return
        if (state != PeerConnectionState.CONNECTED || !(t.sender.track?.enabled ?: false)) return
        val mid = t.mid ?: return
        synchronized(videoFrameTimes) { videoFrameTimes.addLast(System.nanoTime()); framesSent++ }
        lastFrameW = frame.getRotatedWidth(); lastFrameH = frame.getRotatedHeight()
        p.transceivers.firstOrNull { it.mid == mid }?.let { (it.receiver.track as? VideoTrack)?.deliver(frame) }
    }

    private fun videoCapBps(): Double {
        val enc = transceivers.firstOrNull { it.kind == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO && it.sender.track != null }
            ?.sender?.params?.encodings?.firstOrNull()
        return minOf((enc?.maxBitrateBps ?: 2_500_000).toDouble(), (maxBitrateBps ?: Int.MAX_VALUE).toDouble())
    }

    private fun sendsVideo() = transceivers.any { it.kind == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO && sends(it) }
    private fun sendsAudio() = transceivers.any { it.kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO && sends(it) }

    /** Counts what went out since the last count. */
    @Synchronized private fun accrue() {
        val now = System.nanoTime()
        if (state == PeerConnectionState.CONNECTED && accruedAt > 0) {
            val dt = (now - accruedAt) / 1e9
            if (sendsVideo()) videoBytes += minOf(videoCapBps(), Loopback.linkBps.toDouble()) * dt / 8
            if (sendsAudio()) audioBytes += 32_000 * dt / 8
        }
        accruedAt = now
    }

    private fun fps(): Int = synchronized(videoFrameTimes) {
        val cut = System.nanoTime() - 1_000_000_000L
        while (videoFrameTimes.isNotEmpty() && videoFrameTimes.first() < cut) videoFrameTimes.removeFirst()
        videoFrameTimes.size
    }

    private fun report(): RTCStatsReport {
        val ts = System.currentTimeMillis() * 1000
        val out = linkedMapOf<String, RTCStats>()
        fun add(id: String, type: String, m: Map<String, Any>) { out[id] = RTCStats(ts, type, id, m) }
        accrue()
        val p = peer
        p?.accrue()
        val loss = Loopback.lossPct / 100
        val videoCodec = negotiatedCodec(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
        add("COT_audio", "codec", mapOf("mimeType" to "audio/opus", "clockRate" to 48000L))
        videoCodec?.let { add("COT_video", "codec", mapOf("mimeType" to "video/$it", "clockRate" to 90000L)) }
        if (state == PeerConnectionState.CONNECTED) {
            add("T01", "transport", mapOf("selectedCandidatePairId" to "CP01", "dtlsState" to "connected"))
            add("CP01", "candidate-pair", mapOf("state" to "succeeded", "nominated" to true, "localCandidateId" to "IL01",
                "remoteCandidateId" to "IR01", "currentRoundTripTime" to Loopback.rttMs / 1000, "availableOutgoingBitrate" to Loopback.linkBps.toDouble()))
            add("IL01", "local-candidate", mapOf("candidateType" to "host", "protocol" to "udp"))
            add("IR01", "remote-candidate", mapOf("candidateType" to "host", "protocol" to "udp"))
        }
        if (sendsVideo()) {
            val cap = videoCapBps()
            add("OT_video", "outbound-rtp", mapOf("kind" to "video", "codecId" to "COT_video", "bytesSent" to videoBytes.toLong().toBigInteger(),
                "packetsSent" to (videoBytes / 1200).toLong(), "framesPerSecond" to fps().toDouble(), "frameWidth" to lastFrameW.toLong(),
                "frameHeight" to lastFrameH.toLong(), "framesSent" to framesSent, "targetBitrate" to minOf(cap, Loopback.linkBps.toDouble()),
                "qualityLimitationReason" to if (Loopback.linkBps < cap) "bandwidth" else "none", "nackCount" to 0L, "pliCount" to 0L))
            add("RI_video", "remote-inbound-rtp", mapOf("kind" to "video", "roundTripTime" to Loopback.rttMs / 1000, "fractionLost" to loss,
                "packetsLost" to ((videoBytes / 1200) * loss).toInt()))
        }
        if (sendsAudio()) add("OT_audio", "outbound-rtp", mapOf("kind" to "audio", "codecId" to "COT_audio",
            "bytesSent" to audioBytes.toLong().toBigInteger(), "packetsSent" to (audioBytes / 160).toLong()))
        if (p != null) {
            // What arrives is what the other end sent, less the link's losses.
            if (p.sendsVideo()) add("IT_video", "inbound-rtp", mapOf("kind" to "video", "codecId" to "COT_video",
                "bytesReceived" to (p.videoBytes * (1 - loss)).toLong().toBigInteger(), "packetsReceived" to (p.videoBytes / 1200 * (1 - loss)).toLong(),
                "packetsLost" to (p.videoBytes / 1200 * loss).toInt(), "framesPerSecond" to p.fps().toDouble(),
                "frameWidth" to p.lastFrameW.toLong(), "frameHeight" to p.lastFrameH.toLong(), "framesDecoded" to p.framesSent,
                "framesDropped" to 0L, "freezeCount" to 0L, "totalFreezesDuration" to 0.0, "pliCount" to 0L,
                "jitterBufferDelay" to p.framesSent * 0.05, "jitterBufferEmittedCount" to p.framesSent))
            if (p.sendsAudio()) add("IT_audio", "inbound-rtp", mapOf("kind" to "audio", "codecId" to "COT_audio",
                "bytesReceived" to (p.audioBytes * (1 - loss)).toLong().toBigInteger(), "packetsReceived" to (p.audioBytes / 160 * (1 - loss)).toLong(),
                "packetsLost" to (p.audioBytes / 160 * loss).toInt()))
        }
        return RTCStatsReport(ts, out)
    }

    /** The codec this end sends: the first of the m-line in the remote description. */
    private fun negotiatedCodec(kind: MediaStreamTrack.MediaType): String? =
        remoteSections.firstOrNull { it.kind == kind }?.let { s -> s.pts.firstOrNull()?.let { s.rtpmap[it]?.substringBefore('/') } }

    // ---- SDP ----------------------------------------------------------------------
    private class Section(val kind: MediaStreamTrack.MediaType, val proto: String, val pts: List<String>, val mid: String?, val direction: String,
                          val stream: String?, val ufrag: String?, val fingerprint: String?, val rtpmap: Map<String, String>, val fmtp: Map<String, String>) {
        val sends get() = direction == "sendrecv" || direction == "sendonly"
        val receives get() = direction == "sendrecv" || direction == "recvonly"
    }

    private fun nextMid(i: Int): String {
        var n = i
        while (transceivers.any { it.mid == n.toString() }) n++
        return n.toString()
    }

    /** What the native parser refuses: a line that is not `x=value`, or a description without media. */
    private fun parseProblem(sdp: String): String? {
        val bad = sdp.split("\r\n", "\n").firstOrNull { it.isNotEmpty() && !Regex("^[a-z]=.*").matches(it) }
        if (bad != null) return "Failed to parse SessionDescription. $bad Invalid SDP line."
        if (!sdp.startsWith("v=0")) return "Failed to parse SessionDescription. Expect line: v="
        return null
    }

    private fun parse(sdp: String): List<Section> {
        val out = mutableListOf<Section>()
        var cur: MutableList<String>? = null
        val blocks = mutableListOf<MutableList<String>>()
        var sessionFp: String? = null
        for (l in sdp.split("\r\n", "\n")) {
            if (l.startsWith("m=")) { cur = mutableListOf(); blocks += cur }
            if (cur != null) cur += l else if (l.startsWith("a=fingerprint:sha-256 ")) sessionFp = l.substringAfter(' ').trim()
        }
        for (b in blocks) {
            val m = b[0].removePrefix("m=").split(' ')
            fun attr(name: String) = b.firstOrNull { it.startsWith("a=$name:") }?.substringAfter(':')
            val dir = b.firstOrNull { it in setOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive") }?.removePrefix("a=") ?: "sendrecv"
            val rtpmap = b.filter { it.startsWith("a=rtpmap:") }.associate { it.removePrefix("a=rtpmap:").substringBefore(' ') to it.substringAfter(' ') }
            val fmtp = b.filter { it.startsWith("a=fmtp:") }.associate { it.removePrefix("a=fmtp:").substringBefore(' ') to it.substringAfter(' ') }
            out += Section(if (m[0] == "video") MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO else MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                m.getOrElse(2) { "" }, m.drop(3), attr("mid"), dir, attr("msid")?.substringBefore(' '), attr("ice-ufrag"),
                attr("fingerprint")?.substringAfter(' ')?.trim() ?: sessionFp, rtpmap, fmtp)
        }
        return out
    }

    private fun buildSdp(offer: Boolean): String {
        val lines = mutableListOf("v=0", "o=- $sessionId 2 IN IP4 127.0.0.1", "s=-", "t=0 0")
        val order: List<Pair<RtpTransceiver, Section?>> = if (offer) transceivers.map { it to null }
            else remoteSections.map { s -> transceivers.first { it.mid == s.mid } to s }
        lines += "a=group:BUNDLE " + order.joinToString(" ") { it.first.mid.orEmpty() }
        lines += "a=msid-semantic: WMS " + streamIdOf.values.distinct().joinToString(" ")
        for ((t, theirs) in order) {
            val wantSend = t.sender.track != null && t.direction != RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
            val wantRecv = t.direction != RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
            val send = wantSend && (theirs?.receives ?: true)
            val recv = wantRecv && (theirs?.sends ?: true)
            val dir = when { send && recv -> "sendrecv"; send -> "sendonly"; recv -> "recvonly"; else -> "inactive" }
            val codecs: List<Pair<String, Pair<String, String?>>> = if (theirs != null) {
                // The answer keeps the offered payload types, in this end's order of preference.
                val prefs = t.codecPreferences.map { it.name.lowercase() }
                theirs.pts.sortedBy { pt -> prefs.indexOf(theirs.rtpmap[pt]?.substringBefore('/')?.lowercase()).let { if (it < 0) Int.MAX_VALUE else it } }
                    .map { it to (theirs.rtpmap[it].orEmpty() to theirs.fmtp[it]) }
            } else codecTable(t)
            val video = t.kind == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
            lines += "m=${if (video) "video" else "audio"} 9 UDP/TLS/RTP/SAVPF " + codecs.joinToString(" ") { it.first }
            lines += listOf("c=IN IP4 0.0.0.0", "a=rtcp:9 IN IP4 0.0.0.0", "a=ice-ufrag:$ufrag", "a=ice-pwd:$pwd", "a=ice-options:trickle",
                "a=fingerprint:sha-256 $fingerprint", "a=setup:" + (if (offer) "actpass" else "active"), "a=mid:${t.mid}", "a=$dir")
            if (send) lines += "a=msid:${streamIdOf[t] ?: "stream"} ${t.sender.track?.id()}"
            lines += "a=rtcp-mux"
            for ((pt, c) in codecs) {
                lines += "a=rtpmap:$pt ${c.first}"
                c.second?.let { lines += "a=fmtp:$pt $it" }
            }
        }
        return lines.joinToString("\r\n") + "\r\n"
    }

    /** The payload types this end offers, video ones in the order set by setCodecPreferences. */
    private fun codecTable(t: RtpTransceiver): List<Pair<String, Pair<String, String?>>> {
        if (t.kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO)
            return listOf("111" to ("opus/48000/2" to "minptime=10;useinbandfec=1"), "0" to ("PCMU/8000" to null))
        val all = factory.videoCodecs
        val prefs = t.codecPreferences
        val ordered = if (prefs.isEmpty()) all else prefs.mapNotNull { p -> all.firstOrNull { it.mimeType.equals(p.mimeType, true) && it.parameters == p.parameters } }
        return ordered.map { c ->
            c.preferredPayloadType.toString() to ("${c.name}/90000" to c.parameters.takeIf { it.isNotEmpty() }?.entries?.joinToString(";") { "${it.key}=${it.value}" })
        }
    }
}
