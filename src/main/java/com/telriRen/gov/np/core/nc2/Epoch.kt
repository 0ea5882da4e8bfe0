package com.telriRen.gov.np.core.nc2

/**
 * k is not part of sortKey, so epochs that differ only in k compare as equal under ORDER.
 */
data class Epoch(
    val ep: ByteArray,
    val dlVer: Long,
    val n: Long,
    val createdMs: Long,
    val k: ByteArray,
) {
    /** Sort key: ⟨dlVer u64, n u32, ep⟩. */
    fun sortKey(): ByteArray =
        Codec.cat(Codec.u64(dlVer), Codec.u32(n), ep)

    companion object {
        /** Orders epochs by [sortKey]. */
        val ORDER: java.util.Comparator<Epoch> =
            java.util.Comparator { a, b -> Codec.cmp(a.sortKey(), b.sortKey()) }
    }
}
