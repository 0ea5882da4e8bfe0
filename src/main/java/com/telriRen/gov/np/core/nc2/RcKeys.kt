package com.telriRen.gov.np.core.nc2

/** Public signing and box keys. */
class RcKeys(val sigPub: ByteArray, val boxPub: ByteArray) {
    /** Whether both sets carry the same public keys. */
    fun sameAs(o: RcKeys?): Boolean =
        o != null && sigPub.contentEquals(o.sigPub) && boxPub.contentEquals(o.boxPub)
}
