package com.telriRen.gov.np.core.nc2

object RowSeal {
    /** AD = L("NC2/row") ‖ str(table) ‖ u16(len(rowKey)) ‖ rowKey. */
    fun ad(table: String, rowKey: ByteArray): ByteArray =
        Codec.cat(
            Prim.L("NC2/row"),
            ByteWriter().str(table, StrKind.ASCII, 64).done(),
            Codec.u16(rowKey.size), rowKey
        )

    /** Seal: nonce(24) ‖ aeadSeal(storeKey, nonce, value, AD). */
    fun seal(storeKey: ByteArray, table: String, rowKey: ByteArray, value: ByteArray): ByteArray {
        val n = Prim.random(24)
        return Codec.cat(n, Prim.aeadSeal(storeKey, n, value, ad(table, rowKey)))
    }

    /** Open: split the 24-byte nonce, then decrypt with the same AD. */
    fun open(storeKey: ByteArray, table: String, rowKey: ByteArray, sealed: ByteArray): ByteArray {
        // Inputs shorter than 40 bytes (a 24-byte nonce plus 16) are rejected before decryption.
        if (sealed.size < 40) fail("AEAD_SHORT")
        return Prim.aeadOpen(
            storeKey, sealed.copyOfRange(0, 24),
            sealed.copyOfRange(24, sealed.size), ad(table, rowKey)
        )
    }
}
