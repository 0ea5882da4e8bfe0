package com.telriRen.gov.np.core.nc2app

/** An entry of the outbox table, keyed by [mid]. */
class OutboxItem(val mid: ByteArray, val peer: String, val dseq: Long, val payload: ByteArray, val files: List<String>)
