package com.telriRen.gov.np.core.nc2app

/** An entry of the sent log, keyed by [mid]. */
class SentItem(
    val mid: ByteArray, val peer: String, val id: String, val seq: Long, val ts: Long,
    val payload: ByteArray, val delivered: Int,
)
