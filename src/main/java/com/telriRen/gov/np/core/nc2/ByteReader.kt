/*
 * Decodes big-endian integers, length-prefixed strings and blobs, 0/1 flags and bounded counts
 * from a byte array, moving the read position forward and calling fail with an error code on short
 * or out-of-range input; done runs last to reject leftover bytes.
 */
package com.telriRen.gov.np.core.nc2

/** Bounds-checked big-endian reader over [d]; [i] is the read position. */
class ByteReader(private val d: ByteArray) {
    var i = 0
        private set

    private fun need(n: Int) {
        // Written as n > size - i so that i + n cannot overflow; e.g. with size 10 and i 8, n 3
        // fails.
        if (n < 0 || n > d.size - i) fail("ENC_TRUNCATED")
    }

    fun take(n: Int): ByteArray { need(n); return d.copyOfRange(i, i + n).also { i += n } }
    fun u8(): Int { need(1); return (d[i++].toInt() and 0xff) }
    fun u16(): Int { val b = take(2); return ((b[0].toInt() and 0xff) shl 8) or (b[1].toInt() and 0xff) }
    fun u32(): Long { val b = take(4); var v = 0L; for (x in b) v = (v shl 8) or (x.toLong() and 0xffL); return v }

    fun u64(): Long {
        val b = take(8)
        // A set top bit is rejected first, so v stays non-negative before the MAX_INT cap.
        if ((b[0].toInt() and 0x80) != 0) fail("ENC_INT_RANGE")
        var v = 0L
        for (x in b) v = (v shl 8) or (x.toLong() and 0xffL)
        if (v > Prim.MAX_INT) fail("ENC_INT_RANGE")
        return v
    }

    /** Signed 32-bit, big-endian. */
    fun i32(): Int {
        val b = take(4)
        return ((b[0].toInt() and 0xff) shl 24) or ((b[1].toInt() and 0xff) shl 16) or
            ((b[2].toInt() and 0xff) shl 8) or (b[3].toInt() and 0xff)
    }

    internal fun str(kind: StrKind, maxlen: Int): String {
        val len = u16()
        if (len > maxlen) fail("ENC_LEN", kind.name)
        return Codec.checkStrBytes(take(len), kind, maxlen)
    }

    fun blob(maxlen: Int): ByteArray {
        val len = u32()
        // len is an unsigned 32-bit Long, compared before toInt so large prefixes cannot wrap
        // negative.
        if (len > maxlen) fail("ENC_LEN", "blob")
        return take(len.toInt())
    }

    fun opt(): Boolean {
        val flag = u8()
        if (flag != 0 && flag != 1) fail("ENC_OPT")  // only 0 or 1 allowed
        return flag == 1
    }

    fun count(maxn: Int): Int { val n = u16(); if (n > maxn) fail("ENC_COUNT"); return n }

    fun magic(m: String, ver: Int) {
        if (!take(m.length).contentEquals(m.toByteArray(Charsets.US_ASCII))) fail("ENC_MAGIC")
        if (u8() != ver) fail("ENC_VERSION")
    }

    fun done() { if (i != d.size) fail("ENC_TRAILING") }
}
