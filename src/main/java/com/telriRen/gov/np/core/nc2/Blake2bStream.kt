package com.telriRen.gov.np.core.nc2

/** Streaming unkeyed BLAKE2b-256 fed [prefix] first, so digest() equals Prim.H(prefix ‖ data). */
class Blake2bStream(prefix: ByteArray) {
    private val s = Prim.sodium
    private val state = ByteArray(s.generichashStateBytes())

    init {
        check(s.generichashInit(state, null, 32) == 0) { "crypto_generichash_init failed" }
        update(prefix, prefix.size)
    }

    fun update(buf: ByteArray, n: Int) {
        check(s.generichashUpdate(state, buf, n) == 0) { "crypto_generichash_update failed" }
    }

    fun digest(): ByteArray {
        val out = ByteArray(32)
        check(s.generichashFinal(state, out) == 0) { "crypto_generichash_final failed" }
        return out
    }
}
