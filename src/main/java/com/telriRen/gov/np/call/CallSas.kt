package com.telriRen.gov.np.call

import java.security.MessageDigest

/**
 * Short authentication string of a call: both peers hash the two DTLS fingerprints of the session
 * (the local and the remote SDP's) and read the same short code to each other; a man in the middle
 * would have to present other fingerprints, which gives other codes.
 */
object CallSas {

    private val FINGERPRINT = Regex("^a=fingerprint:sha-256\\s+([0-9A-Fa-f]{2}(?::[0-9A-Fa-f]{2}){31})\\s*$",
        setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))

    /** The SDP's SHA-256 fingerprint (upper-case hex pairs), or null when it has none or its sections disagree. */
    fun selectFingerprint(sdp: String): String? {
        val all = FINGERPRINT.findAll(sdp).map { it.groupValues[1].uppercase() }.toSet()
        return all.singleOrNull()
    }

    /** Why the SDP must be refused (no DTLS fingerprint, plain or SDES-keyed RTP), or null when it is sound. */
    fun sdpSecurityProblem(sdp: String): String? {
        if (sdp.isBlank()) return "empty sdp"
        val lines = sdp.lineSequence().map { it.trim() }
        if (lines.any { it.startsWith("a=crypto:", ignoreCase = true) }) return "sdes keying"
        val media = lines.filter { it.startsWith("m=") }.toList()
        // Every media section must run over DTLS-SRTP ("UDP/TLS/RTP/SAVPF" or "TCP/DTLS/RTP/SAVPF").
        media.firstOrNull { m -> m.split(' ').getOrNull(2)?.let { "TLS" in it.uppercase() || "DTLS" in it.uppercase() } != true }
            ?.let { return "not dtls: ${it.take(40)}" }
        if (selectFingerprint(sdp) == null) return "no sha-256 fingerprint"
        return null
    }

    /** A six-digit code ("123 456") from both fingerprints in a fixed (sorted) order, so either peer gets the same. */
    fun computeCode(mine: String, theirs: String): String {
        val (a, b) = listOf(mine.uppercase(), theirs.uppercase()).sorted()
        val h = MessageDigest.getInstance("SHA-256").digest("$a|$b".toByteArray(Charsets.US_ASCII))
        val n = ((h[0].toLong() and 0xFF) shl 24 or ((h[1].toLong() and 0xFF) shl 16) or
            ((h[2].toLong() and 0xFF) shl 8) or (h[3].toLong() and 0xFF)) % 1_000_000
        return "%03d %03d".format(n / 1000, n % 1000)
    }
}
