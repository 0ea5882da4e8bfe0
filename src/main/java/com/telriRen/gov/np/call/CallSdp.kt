/*
 * Rewrites SDP text to tune Opus audio and video bandwidth hints, and reads the first video codec.
 * Both munge functions use the same approach: detect the line separator, split the SDP into
 * sections at each "m=" line, rewrite only the matching media sections, and rejoin with the
 * original separator and trailing separator. Section 0 is the session-level header and is never
 * rewritten. tune runs the Opus pass first and the video pass second, and each pass touches only
 * its own media kind.
 */
package com.telriRen.gov.np.call

/**
 * Pure SDP transforms.
 *  - Opus: inband FEC, no DTX, mono, low maxaveragebitrate, 20 ms ptime.
 *  - Video: x-google-start-bitrate / x-google-min-bitrate bandwidth hints.
 */
object CallSdp {

    private const val PTIME = "a=ptime:20"
    private val OPUS_PARAMS = linkedMapOf(
        "useinbandfec" to "1", "stereo" to "0", "sprop-stereo" to "0",
        "maxaveragebitrate" to "32000", "usedtx" to "0",
    )
    private val OPUS_RTPMAP = Regex("^a=rtpmap:(\\d+) opus/48000(/\\d+)?$", RegexOption.IGNORE_CASE)
    private val BWE_CODEC = Regex("^a=rtpmap:(\\d+) (VP8|VP9|H264|AV1|red|rtx|ulpfec)/90000", RegexOption.IGNORE_CASE)

    /** Opus-tune the audio section. */
    fun mungeOpus(sdp: String): String {
        if (sdp.isEmpty()) return sdp
        val sep = if (sdp.contains("\r\n")) "\r\n" else "\n"
        val endsWithSep = sdp.endsWith(sep)
        // A trailing separator would leave an empty last element after the split, so it is dropped
        // here and appended again at the end.
        val lines = sdp.split(sep).let { if (endsWithSep) it.dropLast(1) else it }

        // Split into sections starting at each "m=".
        val sections = mutableListOf(mutableListOf<String>())
        for (l in lines) {
            if (l.startsWith("m=")) sections.add(mutableListOf())
            sections.last().add(l)
        }

        val out = mutableListOf<String>()
        for ((si, sec) in sections.withIndex()) {
            // Audio sections with no Opus rtpmap come back from mungeAudioSection unchanged.
            if (si != 0 && sec.first().startsWith("m=audio")) {
                out.addAll(mungeAudioSection(sec))
            } else {
                out.addAll(sec)
            }
        }
        return out.joinToString(sep) + (if (endsWithSep) sep else "")
    }

    private fun mungeAudioSection(sec: List<String>): List<String> {
        val pt = sec.firstNotNullOfOrNull { OPUS_RTPMAP.find(it.trim())?.groupValues?.get(1) } ?: return sec
        val fmtPrefix = "a=fmtp:$pt "
        // Every existing ptime line is removed so that exactly one a=ptime:20 remains, placed
        // right after the Opus fmtp line.
        val list = sec.filterNot { it.startsWith("a=ptime:") }.toMutableList()
        val fmtIdx = list.indexOfFirst { it.startsWith(fmtPrefix) }
        if (fmtIdx < 0) {
            val src = list.indexOfFirst { it.startsWith("a=rtpmap:$pt ") }
            // With no fmtp line present, a new one is built from the defaults alone and placed
            // just below the Opus rtpmap.
            list.add(src + 1, "$fmtPrefix${mergeParams("")}")
        } else {
            val prefix = list[fmtIdx].substring(fmtPrefix.length)
            list[fmtIdx] = "$fmtPrefix${mergeParams(prefix)}"
        }
        val refIdx = list.indexOfFirst { it.startsWith(fmtPrefix) }
        list.add(refIdx + 1, PTIME)
        return list
    }

    /**
     * Keeps the existing parameter order, forces the Opus defaults, and appends any missing
     * defaults in OPUS_PARAMS order. A key that matches regardless of case keeps its original
     * spelling. For example, "minptime=10;useinbandfec=0" becomes
     * "minptime=10;useinbandfec=1;stereo=0;sprop-stereo=0;maxaveragebitrate=32000;usedtx=0". A key
     * without "=" is kept as a bare flag.
     */
    private fun mergeParams(existing: String): String {
        val map = LinkedHashMap<String, String?>()
        for (p in existing.split(';')) {
            val s = p.trim(); if (s.isEmpty()) continue
            val i = s.indexOf('=')
            if (i < 0) map[s] = null else map[s.substring(0, i).trim()] = s.substring(i + 1).trim()
        }
        for ((k, v) in OPUS_PARAMS) {
            val exi = map.keys.firstOrNull { it.equals(k, ignoreCase = true) }
            if (exi != null) map[exi] = v else map[k] = v
        }
        return map.entries.joinToString(";") { if (it.value == null) it.key else "${it.key}=${it.value}" }
    }

    /** Adds x-google start/min bitrate parameters for each video codec. */
    fun mungeVideoBitrate(sdp: String, startKbps: Int = 1200, minKbps: Int = 150): String {
        if (sdp.isEmpty()) return sdp
        val sep = if (sdp.contains("\r\n")) "\r\n" else "\n"
        val endsWithSep = sdp.endsWith(sep)
        val lines = sdp.split(sep).let { if (endsWithSep) it.dropLast(1) else it }
        val sections = mutableListOf(mutableListOf<String>())
        for (l in lines) { if (l.startsWith("m=")) sections.add(mutableListOf()); sections.last().add(l) }

        val want = listOf("x-google-start-bitrate=$startKbps", "x-google-min-bitrate=$minKbps")
        val out = mutableListOf<String>()
        for ((si, sec) in sections.withIndex()) {
            if (si == 0 || !sec.first().startsWith("m=video")) { out.addAll(sec); continue }
            val m = sec.toMutableList()
            // Payload types come from every rtpmap of the listed codecs at a 90000 clock rate,
            // including red, rtx and ulpfec.
            val codecPts = m.mapNotNull { BWE_CODEC.find(it)?.groupValues?.get(1) }
            for (pt in codecPts) {
                val prefix = "a=fmtp:$pt "
                val idx = m.indexOfFirst { it.startsWith(prefix) }
                if (idx >= 0) {
                    // Old x-google start/min entries are removed, ignoring case, before the new
                    // ones are appended, so running the function again does not duplicate them.
                    // With the defaults the appended text is
                    // "x-google-start-bitrate=1200;x-google-min-bitrate=150".
                    val params = m[idx].substring(prefix.length).split(';')
                        .map { it.trim() }
                        .filter { it.isNotEmpty() && !it.startsWith("x-google-start-bitrate=", true) && !it.startsWith("x-google-min-bitrate=", true) }
                        .toMutableList()
                    params.addAll(want)
                    m[idx] = "$prefix${params.joinToString(";")}"
                } else {
                    val src = m.indexOfFirst { it.startsWith("a=rtpmap:$pt ") }
                    m.add(src + 1, "$prefix${want.joinToString(";")}")
                }
            }
            out.addAll(m)
        }
        return out.joinToString(sep) + (if (endsWithSep) sep else "")
    }

    /** Apply every transform to a full offer/answer SDP. */
    fun tune(sdp: String): String = mungeVideoBitrate(mungeOpus(sdp))

    /** First codec name of the video m-line ("VP9"/"H264"/…), or null. */
    fun firstVideoCodec(sdp: String): String? {
        val lines = sdp.split('\n').map { it.trimEnd('\r') }
        val mi = lines.indexOfFirst { it.startsWith("m=video") }
        if (mi < 0) return null
        // Field 3 of the m-line is its first payload type. For "m=video 9 UDP/TLS/RTP/SAVPF 96 97"
        // it is 96, so a line "a=rtpmap:96 VP8/90000" yields "VP8".
        val pt = lines[mi].split(' ').getOrNull(3) ?: return null
        for (k in mi + 1 until lines.size) {
            val l = lines[k]
            // The search stops at the next media section, so an rtpmap that belongs to another
            // section is never matched.
            if (l.startsWith("m=")) break
            if (l.startsWith("a=rtpmap:$pt ")) return l.substringAfter(' ').substringBefore('/')
        }
        return null
    }
}
