package com.telriRen.gov.np.core.nc2

/** Sealed + signed envelope. */
class Sealed(
    val env: ByteArray,
    val wraps: Map<String, ByteArray>,
    val hw: ByteArray?,
    val cek: ByteArray,
    val core: ByteArray,
    val hdrBytes: ByteArray,
    val used: SealRandom,
)
