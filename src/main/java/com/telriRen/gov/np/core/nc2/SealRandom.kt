/*
 * Groups optional byte values and a string-keyed map of byte-array pairs; each defaults to null or
 * empty.
 */
package com.telriRen.gov.np.core.nc2

class SealRandom(
    val cek: ByteArray? = null,
    val n: ByteArray? = null,
    val wraps: Map<String, Pair<ByteArray, ByteArray>> = emptyMap(),
    val hn: ByteArray? = null,
)
