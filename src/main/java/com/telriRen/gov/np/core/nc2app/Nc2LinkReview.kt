package com.telriRen.gov.np.core.nc2app

import com.telriRen.gov.np.core.nc2.SPKRecord

/** A link attempt awaiting review. */
class Nc2LinkReview(
    val linkId: ByteArray,
    val s16: ByteArray,
    val devN: ByteArray,
    val dskPubN: ByteArray,
    val platform: Int,
    val spk: SPKRecord,
    val city: String,
    val createdMs: Long,
)
