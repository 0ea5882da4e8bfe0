package com.telriRen.gov.np.core.nc2

/** Signed pre-key. */
class SPK(
    val spkId: Long,
    val sk: ByteArray,
    val pub: ByteArray,
    val exp: Long,
    val sig: ByteArray,
)
