/*
 * Appends values to one growing byte buffer in call order, and each call returns the same writer
 * so calls chain in wire order. Integer range, fixed length, blob size and count limits are
 * checked before the bytes are appended. done returns a copy of everything written so far.
 */
package com.telriRen.gov.np.core.nc2

import java.io.ByteArrayOutputStream

/** Canonical NC/2 encoder. */
internal class ByteWriter {
    private val buffer = ByteArrayOutputStream()
    fun raw(x: ByteArray): ByteWriter { buffer.write(x); return this }
    fun u8(v: Int): ByteWriter {
        if (v < 0 || v >= 256) fail("ENC_INT_RANGE"); return raw(Codec.u8(v)) }
    fun u16(v: Int): ByteWriter {
        if (v < 0 || v >= 65536) fail("ENC_INT_RANGE"); return raw(Codec.u16(v)) }
    fun u32(v: Long): ByteWriter {
        if (v !in 0..0xFFFFFFFFL) fail("ENC_INT_RANGE"); return raw(Codec.u32(v)) }
    fun u64(v: Long): ByteWriter = raw(Codec.u64(v))
    /**
     * Signed values are written as two's-complement bytes, high byte first, with no range check,
     * so -1 becomes FF FF FF FF.
     */
    fun i32(v: Int): ByteWriter = raw(byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte()))
    fun fixed(x: ByteArray, n: Int): ByteWriter { if (x.size != n) fail("ENC_LEN", "fixed$n"); return raw(x) }
    fun str(s: String, kind: StrKind, maxlen: Int): ByteWriter {
        // The u16 length prefix counts the encoded bytes returned by checkStr, not characters, so
        // that byte form must stay under 65536 or u16 rejects it.
        val b = Codec.checkStr(s, kind, maxlen); return u16(b.size).raw(b)
    }
    fun blob(x: ByteArray, maxlen: Int): ByteWriter {
        if (x.size > maxlen) fail("ENC_LEN", "blob"); return u32(x.size.toLong()).raw(x)
    }
    fun opt(present: Boolean): ByteWriter = u8(if (present) 1 else 0)
    /**
     * Only the upper bound is checked here, and a negative n is then rejected by u16.
     */
    fun count(n: Int, maxn: Int): ByteWriter { if (n > maxn) fail("ENC_COUNT"); return u16(n) }
    fun done(): ByteArray = buffer.toByteArray()
}
