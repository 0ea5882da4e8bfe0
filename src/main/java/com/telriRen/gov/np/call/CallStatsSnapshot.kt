/*
 * Flattens one WebRTC stats report, a map from stat id to StatEntry, into a snapshot of nullable
 * values, and derives per-tick rates by comparing it with the previous snapshot. parse picks the
 * outbound, inbound, remote-inbound, transport and candidate-pair entries it needs and resolves
 * codec and candidate ids through the same map. lossPct, sentKbps, recvKbps and toSample all take
 * the prior snapshot, so a caller keeps the last result and passes it into the next tick. Values
 * that are absent stay null rather than turning into zero.
 */
package com.telriRen.gov.np.call

/**
 * Parsed WebRTC call stats plus delta computations between consecutive snapshots.
 */
data class CallStatsSnapshot(
    val timestampMs: Double,
    val limitation: String?,
    val sentFps: Double?,
    val sentRes: String?,
    val bytesSent: Double?,
    val videoCodec: String?,
    val audioCodec: String?,
    val rttMs: Double?,
    val availableOutgoingBps: Double?,
    val localCandidate: String?,
    val remoteCandidate: String?,
    val remoteFractionLostPct: Double?,
    val recvFps: Double?,
    val recvRes: String?,
    val bytesReceived: Double?,
    val inPacketsLost: Double?,
    val inPacketsReceived: Double?,

    // ── deep stats ─────────────────────────────────────────────────
    val targetBps: Double? = null,
    val nackCount: Double? = null,
    val pliCount: Double? = null,
    val recvPliCount: Double? = null,
    val jitterBufferDelayS: Double? = null,
    val jitterBufferEmitted: Double? = null,
    val freezeCount: Double? = null,
    val freezeS: Double? = null,
    val framesDecoded: Double? = null,
    val framesDropped: Double? = null,
) {
    /**
     * Average jitter-buffer delay per emitted frame. Example: 2.5 s over 100 emitted gives 0.025
     * s, times 10,000 is 250, rounded and divided by 10 gives 25.0 ms.
     */
    val jitterBufferMs: Double?
        get() {
            val delay = jitterBufferDelayS ?: return null
            val emitted = jitterBufferEmitted ?: return null
            if (emitted <= 0) return null
            // s → ms, rounded to one decimal place.
            return Math.round((delay / emitted) * 10_000) / 10.0
        }

    /** Packet-loss %: remote fraction lost if known, else from inbound counter deltas vs [prev]. */
    fun lossPct(prev: CallStatsSnapshot?): Double? {
        // A remote-reported fraction wins outright, so prev is not consulted in that case.
        remoteFractionLostPct?.let { return it }
        val lost = inPacketsLost ?: return null
        val recv = inPacketsReceived ?: return null
        // With no prev the counters are diffed against zero, so the first tick measures loss since
        // the stream began.
        val dlost = lost - (prev?.inPacketsLost ?: 0.0)
        val drecv = recv - (prev?.inPacketsReceived ?: 0.0)
        val total = drecv + dlost
        // Covers a tick with no new packets as well as counters that went backwards.
        if (total <= 0) return null
        // Example: prev lost 10 and received 990, now lost 20 and received 1980, gives 10 / (990 +
        // 10) = 1.0%. A negative lost delta is clamped to zero.
        return (dlost.coerceAtLeast(0.0) / total) * 100.0
    }

    fun sentKbps(prev: CallStatsSnapshot?): Double? =
        rateKbps(bytesSent, prev?.bytesSent, prev)

    fun recvKbps(prev: CallStatsSnapshot?): Double? =
        rateKbps(bytesReceived, prev?.bytesReceived, prev)

    /**
     * A rate needs both counters and a prior snapshot; without any one of them the result is null.
     */
    private fun rateKbps(now: Double?, before: Double?, prev: CallStatsSnapshot?): Double? {
        if (now == null || before == null || prev == null) return null
        val dt = timestampMs - prev.timestampMs
        // Equal or reversed timestamps would divide by zero or flip the sign.
        if (dt <= 0) return null
        // Example: 125,000 bytes in 1000 ms is 1,000,000 bits / 1000 ms = 1000 kbps. A shrinking
        // counter reads as 0.
        return ((now - before).coerceAtLeast(0.0) * 8) / dt // kbps == bits/ms
    }

    /** Quality-score input for this tick. */
    fun toSample(prev: CallStatsSnapshot?): QualitySample =
        QualitySample(
            limitation,
            rttMs,
            lossPct(prev),
            availableOutgoingBps,
            sentKbps(prev)?.times(1000),
        )

    companion object {
        /** Numeric stat value as Double?, or null if absent or non-numeric. */
        private fun Map<String, Any?>.num(key: String): Double? =
            (this[key] as? Number)?.toDouble()

        fun parse(timestampMs: Double, stats: Map<String, StatEntry>): CallStatsSnapshot {
            val vals = stats.values

            // Reads "kind" and falls back to "mediaType" when "kind" is missing.
            fun kind(e: StatEntry) = e.members?.get("kind")?.toString()
                ?: e.members?.get("mediaType")?.toString()

            fun res(m: Map<String, Any?>?): String? {
                val w = m?.num("frameWidth") ?: return null
                val h = m.num("frameHeight") ?: return null
                // Zero or negative dimensions are reported as no resolution.
                if (w <= 0 || h <= 0) return null
                return "${w.toInt()}x${h.toInt()}"
            }

            fun codecName(id: String?): String? {
                // The codec id is looked up in the same stats map. For example, "video/VP8" yields
                // "VP8", and a mime type without a slash is returned whole.
                val mime = id?.let { stats[it]?.members?.get("mimeType")?.toString() } ?: return null
                return mime.substringAfter('/')
            }

            fun candType(id: String?): String? =
                id?.let { stats[it]?.members?.get("candidateType")?.toString() }

            // Several outbound video entries can exist, so the one with the most bytes sent is
            // kept. An entry without the counter counts as 0.
            val outVideo = vals.filter { it.type == "outbound-rtp" && kind(it) == "video" }
                .maxByOrNull { it.members?.num("bytesSent") ?: 0.0 } // most active layer
            val outVideoM = outVideo?.members
            val outAudioM = vals.firstOrNull { it.type == "outbound-rtp" && kind(it) == "audio" }?.members
            // Only the video remote-inbound entry is used, for both the fraction lost and the
            // fallback RTT.
            val remoteIn = vals.firstOrNull { it.type == "remote-inbound-rtp" && kind(it) == "video" }?.members
            val inVideo = vals.filter { it.type == "inbound-rtp" && kind(it) == "video" }
                .maxByOrNull { it.members?.num("bytesReceived") ?: 0.0 } // most active layer
            val inVideoM = inVideo?.members
            // Audio and video inbound entries are both kept here, so the packet counters sum
            // across media.
            val inAllI = vals.filter { it.type == "inbound-rtp" && (kind(it) == "video" || kind(it) == "audio") }
            val inAudioM = inAllI.firstOrNull { kind(it) == "audio" }?.members

            val transport = vals.firstOrNull { it.type == "transport" }
            val pairId = transport?.members?.get("selectedCandidatePairId")?.toString()
            // The transport's selected pair is used only if that id really names a candidate-pair.
            // Otherwise the first nominated pair in the "succeeded" state is used.
            val pair = pairId?.let { stats[it]?.members?.takeIf { m -> stats[pairId]?.type == "candidate-pair" } }
                ?: vals.firstOrNull {
                    it.type == "candidate-pair" &&
                        it.members?.get("nominated") == true &&
                        it.members["state"]?.toString() == "succeeded"
                }?.members

            // Both sources are in seconds. The pair's current RTT is preferred, and the value is
            // converted to ms below.
            val rttS = pair?.num("currentRoundTripTime") ?: remoteIn?.num("roundTripTime")

            fun sumInbound(key: String): Double? {
                val vs = inAllI.mapNotNull { it.members?.num(key) }
                // Null when no inbound entry reports the key, which keeps "absent" distinct from a
                // true zero.
                return if (vs.isEmpty()) null else vs.sum()
            }

            // Codecs prefer the sending side and fall back to the receiving side. fractionLost is
            // a 0–1 fraction, scaled to percent.
            return CallStatsSnapshot(
                timestampMs = timestampMs,
                limitation = outVideoM?.get("qualityLimitationReason")?.toString(),
                sentFps = outVideoM?.num("framesPerSecond"),
                sentRes = res(outVideoM),
                bytesSent = outVideoM?.num("bytesSent"),
                videoCodec = codecName(outVideoM?.get("codecId")?.toString())
                    ?: codecName(inVideoM?.get("codecId")?.toString()),
                audioCodec = codecName(outAudioM?.get("codecId")?.toString())
                    ?: codecName(inAudioM?.get("codecId")?.toString()),
                rttMs = rttS?.let { it * 1000 },
                availableOutgoingBps = pair?.num("availableOutgoingBitrate"),
                localCandidate = candType(pair?.get("localCandidateId")?.toString()),
                remoteCandidate = candType(pair?.get("remoteCandidateId")?.toString()),
                remoteFractionLostPct = remoteIn?.num("fractionLost")?.let { it * 100 },
                recvFps = inVideoM?.num("framesPerSecond"),
                recvRes = res(inVideoM),
                bytesReceived = inVideoM?.num("bytesReceived"),
                inPacketsLost = sumInbound("packetsLost"),
                inPacketsReceived = sumInbound("packetsReceived"),
                targetBps = outVideoM?.num("targetBitrate"),
                nackCount = outVideoM?.num("nackCount"),
                pliCount = outVideoM?.num("pliCount"),
                recvPliCount = inVideoM?.num("pliCount"),
                jitterBufferDelayS = inVideoM?.num("jitterBufferDelay"),
                jitterBufferEmitted = inVideoM?.num("jitterBufferEmittedCount"),
                freezeCount = inVideoM?.num("freezeCount"),
                freezeS = inVideoM?.num("totalFreezesDuration"),
                framesDecoded = inVideoM?.num("framesDecoded"),
                framesDropped = inVideoM?.num("framesDropped"),
            )
        }
    }
}
