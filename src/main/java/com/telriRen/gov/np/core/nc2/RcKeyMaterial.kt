package com.telriRen.gov.np.core.nc2

/**
 * A signing seed with its public key, and a box secret key with its public key.
 */
class RcKeyMaterial(
    val signSeed: ByteArray,
    val sigPub: ByteArray,
    val boxSk: ByteArray,
    val boxPub: ByteArray,
)
