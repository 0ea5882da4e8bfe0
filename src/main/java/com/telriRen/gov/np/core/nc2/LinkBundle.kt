package com.telriRen.gov.np.core.nc2

/** Canonical plaintext B. Round-trip [Link.encodeBundle]/[Link.decodeBundle]. */
class LinkBundle(
    val akPub: ByteArray,
    val dlVer: Long,
    val dlHash: ByteArray,
    val aDev: ByteArray,                 // 16 B, the bundling/signing approver's devN
    val epochs: List<Epoch>,
    val hf: Long,
    val akSeed: ByteArray?,              // non-null iff the target device is an approver
)
