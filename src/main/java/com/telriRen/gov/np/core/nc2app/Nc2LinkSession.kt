package com.telriRen.gov.np.core.nc2app

/** A link session; [qr] is its QR payload. */
class Nc2LinkSession(
    val linkId: ByteArray,
    val s16: ByteArray,
    val qr: String,
    val expiresMs: Long,
)
