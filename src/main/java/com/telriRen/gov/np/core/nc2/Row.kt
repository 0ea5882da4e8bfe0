package com.telriRen.gov.np.core.nc2

/**
 * key is the only mutable field; all others are fixed at construction.
 */
class Row(
    val id: String,
    val seq: Long,
    val serverTs: Long,
    val frm: String,
    val fd: ByteArray,
    val to: List<String>,
    val env: ByteArray,
    /** Envelope content key; may be null and replaced later. */
    var key: ByteArray?,
    val hw: List<ByteArray>,
    val live: Boolean,
)
