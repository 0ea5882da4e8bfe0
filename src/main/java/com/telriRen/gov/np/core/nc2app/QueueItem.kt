package com.telriRen.gov.np.core.nc2app

/** An entry of the queue table, keyed by [qid]. */
class QueueItem(val qid: ByteArray, val peer: String, val createdMs: Long, val content: ByteArray, val files: List<String>)
