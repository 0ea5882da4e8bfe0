/*
 * Carries dlBytes with its sigAk and sigBy signatures, an optional Cosig, and a list of Leave
 * entries, each with its own sig.
 */
package com.telriRen.gov.np.core.nc2

/** Signed description list. */
class SignedDL(
    val dlBytes: ByteArray,
    val sigAk: ByteArray,
    val sigBy: ByteArray,
    val cosig: Cosig?,                 // optional co-signature
    val leaves: List<Leave>,
) {
    class Cosig(val who: Int, val dev: ByteArray, val sig: ByteArray)
    class Leave(val dev: ByteArray, val ts: Long, val sig: ByteArray)
}
