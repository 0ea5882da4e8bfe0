/*
 * Runs one WebRTC call between this user and a peer. start() on the caller or accept() on the
 * callee builds a peer connection with local audio and, for video calls, a camera track, then
 * trades offers, answers and ICE candidates through Realtime. Every change to the status field is
 * pushed to all observers. On connect, a poll every 2 s feeds stats into a quality adapter, whose
 * level changes are applied to the camera source and the sender encodings, and summary rows are
 * posted while the call runs and once at teardown. Remote SDP is screened by CallSas before it is
 * applied, and end() or endLocally() release everything in a fixed order.
 */
package com.telriRen.gov.np.call

import android.content.Context
import android.media.MediaCodecList
import android.os.Build
import android.os.SystemClock
import android.util.Log

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.Realtime
import com.telriRen.gov.np.media.backdrop.WebRtcBackdropProcessor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.HardwareVideoEncoderFactory
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpCapabilities
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Owns exactly one WebRTC PeerConnection + local media: signalling, SDP tuning,
 * codec selection and adaptive sender quality for a single call.
 */
class CallEngine(
    private val ctx: Context,
    private val myId: String,
    private val peerId: String,
    private val callId: String,
    private val type: CallType,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others. WebRTC callbacks arrive on
     * native threads and hop onto this Main-dispatcher scope before they touch fields.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Every assignment, copy() updates included, calls all listeners at once with the new value,
     * on whatever thread made the assignment.
     */
    private var status: CallStatus = CallStatus(CallState.Idle)
        set(value) {
            field = value
            listeners.forEach { it(value) }
        }
    private val listeners = mutableListOf<(CallStatus) -> Unit>()
    /**
     * Replays the current status to cb straight away, so a new observer starts in sync, and
     * returns a function that unregisters it. Calling that function twice does nothing more,
     * because remove on a missing element just returns false.
     */
    fun observe(cb: (CallStatus) -> Unit): () -> Unit {
        listeners += cb
        cb(status)
        return { listeners.remove(cb) }
    }

    private var pc: PeerConnection? = null
    // Liveness watchdog — updated only when a remote frame actually arrives.
    // Volatile because the WebRTC render thread writes it.
    @Volatile private var lastRemoteFrameAt = 0L
    // Size of the last decoded remote frame.
    @Volatile private var remoteFrameW = 0
    @Volatile private var remoteFrameH = 0
    /**
     * Attached to the remote video track only to record when frames arrive and how big they are
     * after rotation. It renders nothing.
     */
    private val remoteProbe = VideoSink { frame ->
        lastRemoteFrameAt = SystemClock.elapsedRealtime()
        remoteFrameW = frame.rotatedWidth
        remoteFrameH = frame.rotatedHeight
    }
    /** True while a remote video frame arrived within the last 1.5 s. */
    fun remoteVideoActive(): Boolean =
        lastRemoteFrameAt > 0 &&
            SystemClock.elapsedRealtime() - lastRemoteFrameAt < REMOTE_VIDEO_STALE_MS
    /**
     * Returns (0, 0) until the first remote frame arrives. Width and height are separate
     * volatiles, so for a moment they may come from different frames.
     */
    fun remoteVideoSize(): Pair<Int, Int> = remoteFrameW to remoteFrameH
    private var localAudio: AudioTrack? = null
    private var localVideo: VideoTrack? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var backdrop: WebRtcBackdropProcessor? = null
    private var remoteVideoTrack: VideoTrack? = null
    /**
     * Remote candidates that arrive before a remote description is set. Access is synchronized,
     * and onRemoteIce caps the list at 64.
     */
    private val pendingIce = mutableListOf<IceCandidate>()
    // Adaptive quality.
    private val adapter = CallQualityAdapter()
    private var statsJob: Job? = null
    /**
     * Counts parsed stats reports. Taken modulo DIAG_EVERY_SAMPLES, it paces the periodic quality
     * rows.
     */
    private var statsSamples = 0
    private var lastStats: CallStatsSnapshot? = null
    /**
     * The snapshot before lastStats. Rates such as loss and kbps are computed as deltas between
     * the two.
     */
    private var prevStats: CallStatsSnapshot? = null
    /**
     * Every RTT reported during the call. postQuality posts their mean, not the latest value.
     */
    private val rttSamples = mutableListOf<Double>()
    /**
     * Insertion order keeps the posted limitation object's keys in a stable order. Any label not
     * listed here is counted under "other".
     */
    private val limitationTally = linkedMapOf("none" to 0, "bandwidth" to 0, "cpu" to 0, "other" to 0)
    /**
     * Zero means the call never connected, and postQuality uses that to post nothing.
     */
    private var connectedAt: Long = 0L   // SystemClock.elapsedRealtime, not a wall clock.

    /**
     * Must run before any SDP step, because start() and accept() use pc right after it. If
     * createPeerConnection returns null, this returns early and pc stays null, so every later pc?.
     * call does nothing.
     */
    private fun setupPc(isCaller: Boolean) {
        isCallerRole = isCaller
        val f = ensureFactory(ctx)
        val rtc = PeerConnection.RTCConfiguration(iceServers()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Keeps gathering after the first round, so network changes yield new candidates that
            // onIceCandidate trickles to the peer.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            // Ride through the occasional loss burst.
            audioJitterBufferMaxPackets = 50
            // Lets the audio jitter buffer shrink quickly once a loss burst has passed, so the
            // extra delay doesn't linger.
            audioJitterBufferFastAccelerate = true
        }
        pc = f.createPeerConnection(rtc, object : SimplePcObserver() {
            // Each local candidate is sent at once as {candidate:{candidate, sdpMid,
            // sdpMLineIndex}}, the same shape onRemoteIce reads. A null sdpMid is sent as an empty
            // string.
            override fun onIceCandidate(candidate: IceCandidate) {
                val payload = JSONObject()
                val cand = JSONObject()
                cand.put("candidate", candidate.sdp)
                cand.put("sdpMid", candidate.sdpMid ?: "")
                cand.put("sdpMLineIndex", candidate.sdpMLineIndex)
                payload.put("candidate", cand)
                Realtime.sendRtc("rtc-ice", peerId, callId, payload)
            }

            // Only video tracks are handled here. Remote audio plays through WebRTC with no action
            // needed.
            override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
                val t = receiver.track()
                if (t is VideoTrack) {
                    // Only move the probe sink when the track instance actually changes.
                    scope.launch {
                        // Identity check, so a repeated onAddTrack for the same track doesn't
                        // attach a second probe.
                        if (remoteVideoTrack !== t) {
                            remoteVideoTrack?.removeSink(remoteProbe)
                            remoteVideoTrack = t
                            t.addSink(remoteProbe)
                        }
                        // Status is republished even when the track is unchanged.
                        status = status.copy(remoteVideo = t)
                    }
                }
            }

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                scope.launch {
                    when (newState) {
                        PeerConnection.PeerConnectionState.CONNECTED -> {
                            // A recovery cancels any pending grace timer, so a short drop doesn't
                            // end the call.
                            disconnectJob?.cancel()
                            disconnectJob = null
                            // Compute the security code only on the first connect.
                            val needCode = status.securityCode == null
                            status = status.copy(state = CallState.Connected)
                            if (needCode) publishSecurityCode()
                            // Encodings are reapplied on every connect, first or repeated.
                            tuneVideoSender()
                            // Set only on the first connect, so duration_s covers the whole call
                            // across reconnects. The pc check skips this when teardown has already
                            // run.
                            if (connectedAt == 0L && pc != null) {
                                connectedAt = SystemClock.elapsedRealtime()
                            }
                            // startStatsLoop returns at once if a loop is running, so repeated
                            // CONNECTED events start just one poll.
                            if (pc != null) startStatsLoop()
                        }
                        PeerConnection.PeerConnectionState.DISCONNECTED -> {
                            // Give the connection a grace period to recover, then end the call.
                            if (disconnectJob == null) {
                                // Only one timer runs at a time. Example: DISCONNECTED at t=0 with
                                // no recovery by t=10 s calls end("disconnected"), which signals
                                // the peer and tears down. A CONNECTED event at t=4 s cancels the
                                // job first.
                                disconnectJob = scope.launch {
                                    delay(DISCONNECT_GRACE_MS)
                                    disconnectJob = null
                                    // Checks the live connection state again rather than relying
                                    // on cancellation alone.
                                    if (pc?.connectionState() != PeerConnection.PeerConnectionState.CONNECTED) {
                                        Log.w(TAG, "still disconnected after grace — ending")
                                        end("disconnected")
                                    }
                                }
                            }
                        }
                        // These states only mark the status Ended. Resources are released by
                        // teardown, which runs only through end() or endLocally().
                        PeerConnection.PeerConnectionState.FAILED,
                        PeerConnection.PeerConnectionState.CLOSED -> status = status.copy(state = CallState.Ended)
                        else -> {}
                    }
                }
            }
        }) ?: run {
            // No tracks are added, and the status stays as the caller last set it.
            Log.e(TAG, "createPeerConnection failed")
            return
        }
        try {
            // Minimum 150 kbps and a starting estimate of 1.2 Mbps, with no overall maximum. A
            // failure is logged and the call goes on.
            pc?.setBitrate(150000, 1200000, null)
        } catch (e: Throwable) {
            Log.w(TAG, "setBitrate failed", e)
        }

        // Local audio always.
        val audioSrc = f.createAudioSource(MediaConstraints())
        val audio = f.createAudioTrack("audio0", audioSrc)
        pc?.addTrack(audio, listOf("stream0"))
        localAudio = audio

        if (type == CallType.Video) {
            // Prefer the front camera; fall back to the first one available.
            val enumerator = Camera2Enumerator(ctx)
            val deviceName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: enumerator.deviceNames.firstOrNull()
            // With no camera at all, a video call goes on audio-only and status.localVideo stays
            // null.
            if (deviceName != null) {
                val capturer = enumerator.createCapturer(deviceName, null)
                // The false argument marks the source as a camera, not a screencast.
                val vs = f.createVideoSource(false)
                // Attach the processor before capture starts.
                WebRtcBackdropProcessor(ctx).also {
                    vs.setVideoProcessor(it)
                    backdrop = it
                }
                // The capture thread uses the EGL context shared with the codec factories, so
                // frames reach the encoder as textures.
                val helper = SurfaceTextureHelper.create("CaptureThread", sharedEglContext())
                capturer.initialize(helper, ctx, vs.capturerObserver)
                // The camera always captures at 1280×720 at 30 fps. adaptOutputFormat then scales
                // and drops frames down to the adapter level, so ladder changes never restart the
                // camera.
                capturer.startCapture(CAPTURE_WIDTH, CAPTURE_HEIGHT, CAPTURE_FPS)
                // Start the source at the adapter's current level.
                val initial = adapter.getCurrent()
                vs.adaptOutputFormat(initial.width, initial.height, initial.fps)
                val vt = f.createVideoTrack("video0", vs)
                pc?.addTrack(vt, listOf("stream0"))
                videoCapturer = capturer
                videoSource = vs
                surfaceHelper = helper
                localVideo = vt
                status = status.copy(localVideo = vt)
            }
        } else if (isCaller) {
            // Voice call caller: open a receive-only video m-line.
            pc?.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
            )
        }
        // The caller's codec preferences shape the offer itself.
        if (isCaller) preferCodecs(hasHwH264(ctx))
    }

    // ---- Signalling -------------------------------------------------------
    fun start() {
        // Entry point for the caller. Status moves from RequestingMedia to Negotiating at once. If
        // setupPc failed, pc is null, no offer is made and the status stays Negotiating.
        status = status.copy(state = CallState.RequestingMedia)
        setupPc(isCaller = true)
        val constraints = MediaConstraints()
        status = status.copy(state = CallState.Negotiating)
        pc?.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                pc?.setLocalDescription(object : SimpleSdpObserver() {
                    // The sender is tuned only after the local description is set, since its
                    // encodings are empty before that.
                    override fun onSetSuccess() { scope.launch { tuneVideoSender() } }
                }, sdp)
                // The offer goes out as soon as setLocalDescription is requested, without waiting
                // for it to succeed. sendSdp tunes the text before sending.
                sendSdp("rtc-offer", sdp)
            }
        }, constraints)
    }

    // ---- Watchdogs / liveness ----------------------------------------------
    private var disconnectJob: Job? = null
    /**
     * Makes sure only one final quality row is ever posted.
     */
    private var diagFinalSent = false
    /**
     * Recorded in setupPc and posted as the row's role.
     */
    private var isCallerRole = false

    /**
     * Polls every STATS_INTERVAL_MS until pc is cleared or the job is cancelled. getStats reports
     * back on a WebRTC thread, so each report is handled on the scope.
     */
    private fun startStatsLoop() {
        if (statsJob != null) return
        statsJob = scope.launch {
            while (true) {
                delay(STATS_INTERVAL_MS)
                // Once teardown has cleared pc, the loop stops on its own.
                val p = pc ?: break
                try {
                    p.getStats { report ->
                        scope.launch { onStatsReport(report) }
                    }
                } catch (e: Throwable) {
                    Log.w(TAG, "getStats failed", e)
                }
            }
        }
    }

    private fun onStatsReport(report: RTCStatsReport) {
        // Drops reports that land after teardown, since the hop onto the scope can run after pc
        // and statsJob are cleared.
        if (pc == null || statsJob == null) return
        // Converts microseconds to milliseconds as a Double: 1_234_567_000 µs becomes 1_234_567.0
        // ms.
        val snap = CallStatsSnapshot.parse(
            report.timestampUs / 1_000.0,
            report.statsMap.mapValues { (_, s) -> StatEntry(s.type, s.members) },
        )
        prevStats = lastStats
        lastStats = snap
        statsSamples++
        snap.rttMs?.let { rttSamples.add(it) }
        snap.limitation?.let {
            val k = if (it in limitationTally) it else "other"
            limitationTally[k] = (limitationTally[k] ?: 0) + 1
        }
        // Adapts only calls with a camera source, and only when the snapshot has bytesSent.
        // toSample uses prevStats for the deltas.
        if (videoSource != null && snap.bytesSent != null) {
            val sample = snap.toSample(prevStats)
            // feed returns non-null only when the level changes. applyLevel then pushes the new
            // level to both source and encoder.
            adapter.feed(sample)?.let { step ->
                val l = adapter.getCurrent()
                val why = adapter.lastReason
                val lv = adapter.level
                val wd = l.width; val hg = l.height; val fp = l.fps; val bg = l.maxBitrateBps
                Log.i(TAG, "quality step " + step + " (" + why + "" + lv + " " + wd + "" + hg + "@" + fp + " " + bg + "")
                applyLevel()
            }
        }
        // Roll-up POST every ~30 s so a call that ends badly still leaves a row.
        if (statsSamples % DIAG_EVERY_SAMPLES == 0) {
            postQuality(final = false)
        }
    }

    /**
     * Builds one JSON row from the last two snapshots, the tallies and the adapter counters, and
     * posts it. Absent values become JSON null, and numbers are rounded to one decimal by
     * numOrNull.
     */
    private fun postQuality(final: Boolean) {
        // Only once the call has connected.
        if (connectedAt == 0L) return
        // The final row is sent at most once.
        if (final) {
            if (diagFinalSent) return
            diagFinalSent = true
        }
        val s = lastStats
        val p = prevStats
        // Whole seconds, truncated: 95 400 ms gives 95.
        val durationS = ((SystemClock.elapsedRealtime() - connectedAt) / 1000).toInt()
        val my = org.json.JSONObject()
        my.put("call_id", callId)
        my.put("platform", "android")
        my.put("role", if (isCallerRole) "caller" else "callee")
        my.put("final", final)
        my.put("duration_s", durationS)
        // The mean of all RTT samples in the call, or null if none came in.
        my.put("rtt_ms", numOrNull(if (rttSamples.isEmpty()) null else rttSamples.average()))
        my.put("loss_pct", numOrNull(s?.lossPct(p)))
        my.put("sent_fps", numOrNull(s?.sentFps))
        my.put("recv_fps", numOrNull(s?.recvFps))
        my.put("sent_res", s?.sentRes ?: org.json.JSONObject.NULL)
        my.put("recv_res", s?.recvRes ?: org.json.JSONObject.NULL)
        my.put("bitrate_kbps", numOrNull(s?.sentKbps(p)))
        my.put("recv_bitrate_kbps", numOrNull(s?.recvKbps(p)))
        val lim = org.json.JSONObject()
        for ((k, v) in limitationTally) lim.put(k, v)
        my.put("limitation", lim)
        my.put("codec", s?.videoCodec ?: org.json.JSONObject.NULL)
        my.put("audio_codec", s?.audioCodec ?: org.json.JSONObject.NULL)
        my.put("local_candidate", s?.localCandidate ?: org.json.JSONObject.NULL)
        my.put("remote_candidate", s?.remoteCandidate ?: org.json.JSONObject.NULL)
        my.put("steps_down", adapter.stepsDown)
        my.put("steps_up", adapter.stepsUp)
        my.put("level", adapter.level)
        my.put("screen_share", false)
        my.put("adapt_v", 2)
        // Kbps here, bps in the snapshot.
        my.put("avail_out_kbps", numOrNull(s?.availableOutgoingBps?.div(1000.0)))
        my.put("target_kbps", numOrNull(s?.targetBps?.div(1000.0)))
        my.put("nack_count", numOrNull(s?.nackCount))
        my.put("pli_count", numOrNull(s?.pliCount))
        my.put("recv_pli_count", numOrNull(s?.recvPliCount))
        my.put("jitter_buffer_ms", numOrNull(s?.jitterBufferMs))
        my.put("freeze_count", numOrNull(s?.freezeCount))
        my.put("freeze_s", numOrNull(s?.freezeS))
        my.put("frames_decoded", numOrNull(s?.framesDecoded))
        my.put("frames_dropped", numOrNull(s?.framesDropped))
        val sl = adapter.stepLog()
        // An empty step log is sent as JSON null, not as an empty value.
        my.put("step_log", if (sl.isEmpty()) org.json.JSONObject.NULL else sl)
        val body = my.toString()
        // Runs on its own IO scope, not on scope, so the post isn't tied to the call's coroutines
        // and can finish after teardown.
        CoroutineScope(Dispatchers.IO).launch { Api.callQuality(body) }
    }

    /**
     * Rounds to one decimal: 12.345 → 123.45 → 123 → 12.3, and 12.35 → 123.5 → 124 → 12.4. The
     * return type is Any because the null case is JSONObject.NULL.
     */
    private fun numOrNull(d: Double?): Any =
        if (d != null) (Math.round(d * 10) / 10.0) else org.json.JSONObject.NULL

    /**
     * Muting disables the track but keeps it in the connection, so no renegotiation is needed.
     */
    fun setMuted(muted: Boolean) { localAudio?.setEnabled(!muted) }
    fun setVideoOn(on: Boolean) { localVideo?.setEnabled(on) }

    /**
     * Tells the peer with rtc-end and then tears down. endLocally skips the signal, for cases
     * where the peer doesn't need to be told.
     */
    fun end(reason: String = "hangup") {
        Realtime.sendRtc("rtc-end", peerId, callId, JSONObject().put("reason", reason))
        teardown(reason)
    }
    fun endLocally(reason: String) = teardown(reason)

    /**
     * Order matters. Timers stop first so no poll or grace job runs during release. The final row
     * is built while lastStats still holds data. Capture stops before the capturer is disposed,
     * the processor is detached before the source goes, and pc closes last. A second call posts
     * nothing more, because diagFinalSent is already set.
     */
    private fun teardown(reason: String) {
        disconnectJob?.cancel(); disconnectJob = null
        statsJob?.cancel(); statsJob = null
        postQuality(final = true)
        // Drop the probe sink before the track is released.
        runCatching { remoteVideoTrack?.removeSink(remoteProbe) }
        remoteVideoTrack = null
        synchronized(pendingIce) { pendingIce.clear() }
        runCatching { videoCapturer?.stopCapture() }
        videoCapturer?.dispose(); videoCapturer = null
        // Detach the processor before the source goes away.
        runCatching { videoSource?.setVideoProcessor(null) }
        backdrop?.dispose(); backdrop = null
        videoSource?.dispose(); videoSource = null
        surfaceHelper?.dispose(); surfaceHelper = null
        localAudio = null
        localVideo = null
        pc?.close(); pc = null
        // Keep an end reason that was already set on an ended call.
        val keep = if (status.state == CallState.Ended) status.endReason else null
        status = CallStatus(state = CallState.Ended, endReason = keep ?: reason)
    }

    // ---- Incoming signalling ----------------------------------------------
    fun accept(remoteOfferJson: JSONObject) {
        val offerType = sdpType(remoteOfferJson)
        val offerSdp = sdpStr(remoteOfferJson)
        if (!remoteSdpAcceptable(offerSdp)) return   // ends the call before any media
        status = status.copy(state = CallState.RequestingMedia)
        setupPc(isCaller = false)
        // Read from the untuned offer. When the offerer lists H.264 first, H.264 is ranked ahead
        // in this answer too.
        val h264 = CallSdp.firstVideoCodec(offerSdp).equals("H264", ignoreCase = true)
        val desc = SessionDescription(offerType, CallSdp.tune(offerSdp))
        status = status.copy(state = CallState.Negotiating)
        pc?.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                scope.launch {
                    // Candidates that arrived before the offer was applied can only be added now.
                    flushPendingIce()
                    preferCodecs(h264)
                    pc?.createAnswer(object : SimpleSdpObserver() {
                        override fun onCreateSuccess(sdp: SessionDescription) {
                            pc?.setLocalDescription(object : SimpleSdpObserver() {
                                override fun onSetSuccess() { scope.launch { tuneVideoSender() } }
                            }, sdp)
                            sendSdp("rtc-answer", sdp)
                        }
                    }, MediaConstraints())
                }
            }
        }, desc)
    }

    /**
     * Ignored when pc is null, which happens before setup or after teardown. Once the answer is
     * applied, buffered candidates are flushed.
     */
    fun onRemoteAnswer(payload: JSONObject) {
        if (pc == null) return
        val answerSdp = sdpStr(payload)
        if (!remoteSdpAcceptable(answerSdp)) return
        val desc = SessionDescription(sdpType(payload), CallSdp.tune(answerSdp))
        pc?.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() { scope.launch { flushPendingIce() } }
        }, desc)
    }

    /**
     * A payload without a candidate object is ignored. Missing fields fall back to optString's
     * empty string and index 0.
     */
    fun onRemoteIce(payload: JSONObject) {
        val cand = payload.optJSONObject("candidate") ?: return
        val ice = IceCandidate(
            cand.optString("sdpMid"),
            cand.optInt("sdpMLineIndex", 0),
            cand.optString("candidate"),
        )
        val p = pc
        if (p != null && p.remoteDescription != null) {
            // Candidates go straight in once a remote description exists. Before that they are
            // queued, and any past 64 are silently dropped.
            p.addIceCandidate(ice)
        } else {
            synchronized(pendingIce) { if (pendingIce.size < 64) pendingIce.add(ice) }
        }
    }

    /**
     * Copies and clears the queue under the lock, then adds the candidates outside it, so
     * addIceCandidate never runs while the lock is held.
     */
    private fun flushPendingIce() {
        val p = pc ?: return
        if (p.remoteDescription == null) return
        val toFlush = synchronized(pendingIce) {
            val copy = pendingIce.toList()
            pendingIce.clear()
            copy
        }
        toFlush.forEach { p.addIceCandidate(it) }
    }

    // ---- Codec preference -------------------------------------------------
    // Orders the video codecs both directions support by codecRank (H.264 ahead
    // of VP8 when hardware H.264 is available, VP8 first otherwise) and applies
    // that order to every video transceiver.
    private fun preferCodecs(hwH264: Boolean) {
        val p = pc ?: return
        val factory = ensureFactory(ctx)
        val sendCaps = factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs
        val recvCaps = factory.getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs
        // Match by mime type plus fmtp parameters, not by mime type alone.
        fun key(c: RtpCapabilities.CodecCapability): String =
            c.mimeType.lowercase() + "|" + (c.parameters ?: emptyMap())
                .toSortedMap().entries.joinToString(";") { "${it.key}=${it.value}" }
        val sendKeys = sendCaps.map(::key).toSet()
        val common = recvCaps.filter { key(it) in sendKeys }
        // A stable sort by rank, with the original receiver index as tie-break, so codecs of equal
        // rank keep WebRTC's order.
        val ordered = common.mapIndexed { i, c -> i to c }
            .sortedWith(compareBy({ (_, c) -> codecRank(c.mimeType, c.parameters, hwH264) }, { (i, _) -> i }))
            .map { (_, c) -> c }
        // With no codec in common, the transceivers keep their default preferences.
        if (ordered.isEmpty()) return
        p.transceivers.forEach { t ->
            if (t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                try {
                    t.setCodecPreferences(ordered)
                } catch (e: Throwable) {
                    Log.w(TAG, "setCodecPreferences failed", e)
                }
            }
        }
    }

    // ---- SAS security code (from the DTLS fingerprints) -------------------
    /** Publish the SAS code derived from the local and remote DTLS fingerprints.
     *  If either fingerprint isn't verifiable, or the remote SDP has a security
     *  problem, END the call instead of publishing a code. */
    private fun publishSecurityCode() {
        // With no pc this returns quietly, without ending the call.
        val p = pc ?: return
        val mine = CallSas.selectFingerprint(p.localDescription?.description ?: "")
        val theirs = CallSas.selectFingerprint(p.remoteDescription?.description ?: "")
        val theirSdp = p.remoteDescription?.description ?: ""
        if (CallSas.sdpSecurityProblem(theirSdp) != null || mine == null || theirs == null) {
            Log.w(TAG, "connected without verifiable DTLS fingerprints — ending")
            end("insecure")
            return
        }
        // Stored in status so observers can show it. Only the first CONNECTED calls this, while no
        // code is set.
        status = status.copy(securityCode = CallSas.computeCode(mine, theirs))
    }

    // ---- Sender bitrate / framerate caps ----------------------------------
    private fun tuneVideoSender() {
        // Each video transceiver with a track gets the adapter's max bitrate and framerate on
        // every encoding, and its min bitrate is cleared. Receive-only transceivers have no track
        // and are skipped. MAINTAIN_FRAMERATE makes the encoder give up resolution before
        // framerate under pressure.
        val p = pc ?: return
        val current = adapter.getCurrent()
        for (t in p.transceivers) {
            if (t.mediaType != MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) continue
            val sender = t.sender
            if (sender.track() == null) continue
            try {
                val params = sender.parameters
                // Encodings are empty until the local description is set, which is why this runs
                // again after setLocalDescription and on connect.
                if (params.encodings.isNotEmpty()) {
                    params.encodings.forEach { enc ->
                        enc.maxBitrateBps = current.maxBitrateBps
                        enc.minBitrateBps = null
                        enc.maxFramerate = current.fps
                    }
                    params.degradationPreference =
                        RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE
                    sender.setParameters(params)
                }
            } catch (e: Throwable) {
                Log.w(TAG, "setParameters failed", e)
            }
        }
    }

    /** Apply the current ladder level: cap the source output, reapply encodings. */
    private fun applyLevel() {
        // Source format and encoder caps both come from this one level read, so they stay in step.
        val current = adapter.getCurrent()
        try {
            videoSource?.adaptOutputFormat(current.width, current.height, current.fps)
        } catch (e: Throwable) {
            Log.w(TAG, "adaptOutputFormat failed", e)
        }
        tuneVideoSender()
    }

    // ---- SDP helpers ------------------------------------------------------
    // Gate the remote SDP before anything is applied; a refusal ends the call.
    private fun remoteSdpAcceptable(sdp: String): Boolean {
        // No problem means accept. A refusal calls end("insecure"), which also signals the peer.
        val problem = CallSas.sdpSecurityProblem(sdp) ?: return true
        Log.w(TAG, "refusing remote SDP: $problem")
        end("insecure")
        return false
    }

    /**
     * The peer receives the tuned text, while the local description was set with the untuned one.
     * Payload: {sdp:{sdp, type}, video: true for video calls}. Any other type is labelled "offer".
     */
    private fun sendSdp(kind: String, sdp: SessionDescription) {
        val tuned = CallSdp.tune(sdp.description)
        val o = JSONObject()
        val inner = JSONObject()
        inner.put("sdp", tuned)
        inner.put("type", when (sdp.type) {
            SessionDescription.Type.ANSWER -> "answer"
            SessionDescription.Type.PRANSWER -> "pranswer"
            else -> "offer"
        })
        o.put("sdp", inner).put("video", type == CallType.Video)
        Realtime.sendRtc(kind, peerId, callId, o)
    }

    /**
     * Accepts the SDP nested under "sdp" or at the top level. Anything but answer or pranswer, a
     * missing type included, is read as OFFER.
     */
    private fun sdpType(j: JSONObject): SessionDescription.Type {
        val obj = j.optJSONObject("sdp") ?: j
        return when (obj.optString("type")) {
            "answer" -> SessionDescription.Type.ANSWER
            "pranswer" -> SessionDescription.Type.PRANSWER
            else -> SessionDescription.Type.OFFER
        }
    }

    private fun sdpStr(j: JSONObject): String {
        val obj = j.optJSONObject("sdp") ?: j
        return obj.optString("sdp")
    }

    companion object {
        private const val TAG = "NCCALL"
        /** The built-in TURN host; a run may name another one (as Api.BASE reads diginpl.api.base). */
        private val TURN_HOST = System.getProperty("diginpl.turn.host") ?: "203.0.113.10"
        // How often to poll getStats().
        private const val STATS_INTERVAL_MS = 2_000L
        // Remote-frame freshness deadline.
        private const val REMOTE_VIDEO_STALE_MS = 1_500L
        // One quality row every ~30 s (2 s stats × 15).
        private const val DIAG_EVERY_SAMPLES = 15
        /**
         * The fixed camera capture format. The adapter only scales down from here.
         */
        private const val CAPTURE_WIDTH = 1280
        private const val CAPTURE_HEIGHT = 720
        private const val CAPTURE_FPS = 30
        // Grace period before a call stuck in DISCONNECTED is ended.
        private const val DISCONNECT_GRACE_MS = 10_000L
        // Shared PeerConnectionFactory, built once.
        @Volatile private var factory: PeerConnectionFactory? = null
        /**
         * Written together with factory inside the lock. sharedEglContext returns null until
         * ensureFactory has run.
         */
        @Volatile private var eglBase: EglBase? = null

        /**
         * Double-checked locking: the fast path reads the volatile, and the locked path checks
         * again, so initialize runs once per process. The application context keeps the factory
         * from holding on to an Activity. The two true flags turn on the Intel VP8 encoder and
         * H.264 High profile in the encoder factory.
         */
        fun ensureFactory(ctx: Context): PeerConnectionFactory {
            factory?.let { return it }
            synchronized(this) {
                factory?.let { return it }
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                        .createInitializationOptions(),
                )
                val egl = EglBase.create()
                val encoderFactory = DefaultVideoEncoderFactory(egl.eglBaseContext, true, true)
                val decoderFactory = DefaultVideoDecoderFactory(egl.eglBaseContext)
                val f = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory()
                factory = f
                eglBase = egl
                return f
            }
        }

        fun sharedEglContext(): EglBase.Context? = eglBase?.eglBaseContext

        // Cached result of the hardware-H264 probe.
        @Volatile private var hwH264Cached: Boolean? = null

        /** True only when both WebRTC's hardware encoder factory and Android's
         *  MediaCodecList report a hardware H.264 encoder. Cached after the first
         *  probe; any probe failure counts as false. */
        fun hasHwH264(ctx: Context): Boolean {
            hwH264Cached?.let { return it }
            // Run first so sharedEglContext is non-null for the hardware factory probe.
            ensureFactory(ctx)
            // WebRTC's hardware encoder factory lists the codec.
            val listed = try {
                val ef = HardwareVideoEncoderFactory(sharedEglContext(), true, true)
                ef.supportedCodecs.any { it.name.equals("H264", ignoreCase = true) }
            } catch (e: Throwable) {
                Log.w(TAG, "HW encoder probe failed", e); false
            }
            // MediaCodecList backs it with a hardware AVC encoder.
            val realHw = try {
                // On API 29 and up, the platform's hardware flags decide. Below that, the check
                // goes by the codec's name.
                MediaCodecList(MediaCodecList.REGULAR_CODECS)
                    .codecInfos.any { ci ->
                        ci.isEncoder && ci.supportedTypes.any { it.equals("video/avc", ignoreCase = true) } &&
                            if (Build.VERSION.SDK_INT >= 29) ci.isHardwareAccelerated && !ci.isSoftwareOnly
                            else { val n = ci.name
                                !(n.startsWith("OMX.google.") || n.startsWith("c2.android.") || n.startsWith("")) }
                    }
            } catch (e: Throwable) {
                Log.w(TAG, "MediaCodecList probe failed", e); false
            }
            // Both probes must agree. Either one failing or finding nothing makes the result
            // false.
            val hw = listed && realHw
            Log.i(TAG, "" + hw + " (webrtc=" + listed + " mediacodec=" + realHw + ")")
            hwH264Cached = hw
            return hw
        }

        // Rank a codec for ordering: lower = preferred.
        internal fun codecRank(mime: String, params: Map<String, String>?, h264First: Boolean = true): Int {
            // Lower ranks come first. When h264First is true, H.264 ranks 0 to 2, with 2 when
            // packetization-mode isn't "1"; VP8 ranks 3, other codecs 4, and rtx, red and FEC 5.
            // When it's false, H.264 moves down by one and VP8 becomes 0. Example: h264First=false
            // with H.264 in packetization-mode 0 gives 3 against VP8's 0, so VP8 leads.
            return when (mime.lowercase()) {
                "video/h264" -> {
                    val isPS = params?.get("packetization-mode") == "1"
                    val prof = (params?.get("profile-level-id") ?: "").lowercase()
                    val isHW = isPS && prof.startsWith("")
                    val swRank = if (isHW) 0 else if (isPS) 1 else 2
                    if (h264First) swRank else swRank + 1
                }
                "video/vp8" -> if (h264First) 3 else 0
                "video/rtx", "video/red", "video/ulpfec", "video/flexfec-03" -> 5
                else -> 4
            }
        }

        /** ICE servers parsed from a comma-separated config list; built-in
         *  STUN + TURN defaults when the list is empty. */
        private fun iceServers(): List<PeerConnection.IceServer> {
            // Each comma-separated entry is a URL, optionally followed by "?user=U&pass=P".
            // Example: "turn:h:3478?user=a&pass=b" yields URL "turn:h:3478" with user a and pass
            // b. An entry with no '?' is added as a URL without credentials.
            val cfg = com.telriRen.gov.np.BuildConfig.NEPCONNECT_ICE_SERVERS.trim()
            // An empty or blank setting falls back to the built-in STUN and TURN servers.
            if (cfg.isEmpty()) {
                Log.w(TAG, "no NEPCONNECT_ICE_SERVERS configured — using public STUN + sovereign coturn TURN")
                return listOf(
                    PeerConnection.IceServer.builder(listOf(
                        "stun:stun.l.google.com:19302", "stun:stun1.l.google.com:19302",
                        "stun:stun.cloudflare.com:3478",
                    )).createIceServer(),
                    PeerConnection.IceServer.builder(listOf(
                        "turn:$TURN_HOST:3478?transport=udp", "turn:$TURN_HOST:3478?transport=tcp",
                    )).setUsername("turnuser").setPassword("").createIceServer(),
                )
            }
            val out = mutableListOf<PeerConnection.IceServer>()
            for (raw in cfg.split(',')) {
                val s = raw.trim()
                val q = s.indexOf('?')
                if (q < 0) {
                    out.add(PeerConnection.IceServer.builder(s).createIceServer())
                    continue
                }
                val url = s.substring(0, q)
                var user = ""
                var pass = ""
                for (pair in s.substring(q + 1).split('&')) {
                    val kv = pair.split('=', limit = 2)
                    // A pair without '=' is skipped, and any key other than user or pass is
                    // ignored. Missing credentials stay empty strings.
                    if (kv.size == 2) {
                        if (kv[0] == "user") user = kv[1]
                        if (kv[0] == "pass") pass = kv[1]
                    }
                }
                out.add(
                    PeerConnection.IceServer.builder(url)
                        .setUsername(user).setPassword(pass)
                        .createIceServer(),
                )
            }
            return out
        }
    }
}
