package com.telriRen.gov.np.core.nc2

/** Result of opening a packet. */
class Opened(
    val hdr: Header,
    val payload: Payload?,
    val status: String,
    val via: String,
    /** The derived content key, if any. */
    val cek: ByteArray?,
    val alarms: List<String>,
    val core: ByteArray,
    /** AEAD ciphertext ‖ MAC. */
    val cm: ByteArray,
    /** The plaintext payload bytes; null when not available. */
    val payloadBytes: ByteArray? = null,
    val gaps: List<Long> = emptyList(),
    val reports: List<String> = emptyList(),
)
