/*
 * Validates and encodes the byte forms used in this package: strict UTF-8 and per-kind character
 * rules for strings, canonical unpadded base64url, bytewise key ordering, and fixed-width
 * big-endian integers. Checks report errors by calling fail with a code such as ENC_UTF8 or
 * B64_NONCANONICAL. checkStr runs the same byte checks as checkStrBytes before returning the UTF-8
 * bytes. b64uDec re-encodes its result, so each byte string has exactly one accepted text.
 */
package com.telriRen.gov.np.core.nc2

import java.io.ByteArrayOutputStream

object Codec {

    // ---------- UTF-8 strict / control-char rules ----------

    fun utf8DecodeStrict(data: ByteArray): String {
        // Walks the bytes one sequence at a time. Each lead byte selects the allowed range of each
        // continuation byte. The narrow second-byte ranges after E0, ED, F0 and F4 reject overlong
        // forms, surrogates and code points above U+10FFFF. For example, ED A0 80 fails because A0
        // is above 9F. Lead bytes C0, C1 and F5 and above, and stray continuation bytes, reach the
        // else branch.
        val n = data.size
        var i = 0
        while (i < n) {
            val b0 = data[i].toInt() and 0xFF
            if (b0 < 0x80) { i += 1; continue }
            // allowed value range of each continuation byte for this lead byte
            val ranges = when {
                b0 in 0xC2..0xDF -> arrayOf(intArrayOf(0x80, 0xBF))
                b0 == 0xE0 -> arrayOf(intArrayOf(0xA0, 0xBF), intArrayOf(0x80, 0xBF))
                b0 in 0xE1..0xEC || b0 == 0xEE || b0 == 0xEF ->
                    arrayOf(intArrayOf(0x80, 0xBF), intArrayOf(0x80, 0xBF))
                b0 == 0xED -> arrayOf(intArrayOf(0x80, 0x9F), intArrayOf(0x80, 0xBF))
                b0 == 0xF0 ->
                    arrayOf(intArrayOf(0x90, 0xBF), intArrayOf(0x80, 0xBF), intArrayOf(0x80, 0xBF))
                b0 in 0xF1..0xF3 ->
                    arrayOf(intArrayOf(0x80, 0xBF), intArrayOf(0x80, 0xBF), intArrayOf(0x80, 0xBF))
                b0 == 0xF4 ->
                    arrayOf(intArrayOf(0x80, 0x8F), intArrayOf(0x80, 0xBF), intArrayOf(0x80, 0xBF))
                else -> fail("ENC_UTF8")
            }
            for (k in ranges.indices) {
                // A sequence cut off by the end of the array is rejected here, not read past the
                // end.
                if (i + 1 + k >= n) fail("ENC_UTF8")
                val c = data[i + 1 + k].toInt() and 0xFF
                val r = ranges[k]
                if (c < r[0] || c > r[1]) fail("ENC_UTF8")
            }
            i += ranges.size + 1
        }
        // Decoding happens only after the whole array has passed validation, so the String
        // constructor never has to substitute replacement characters.
        return String(data, Charsets.UTF_8)
    }

    internal fun checkStrBytes(data: ByteArray, kind: StrKind, maxlen: Int): String {
        // The limit counts encoded bytes, not characters.
        if (data.size > maxlen) fail("ENC_LEN", kind.name)
        return when (kind) {
            StrKind.UID, StrKind.ASCII -> {
                // UID and ASCII must be non-empty and may hold only printable characters from 0x21
                // to 0x7E, so a space is rejected.
                if (data.isEmpty() || !data.all { (it.toInt() and 0xFF).let { c -> c in 0x21..0x7E } })
                    fail("ENC_STR", kind.name)
                String(data, Charsets.US_ASCII)
            }
            StrKind.LINE -> {
                for (b in data) {
                    val c = b.toInt() and 0xFF
                    // LINE allows the space character and accepts an empty array.
                    if (!(c in 0x20..0x7E)) fail("ENC_STR", kind.name)
                }
                String(data, Charsets.US_ASCII)
            }
            StrKind.SDP -> {
                // SDP adds CR and LF to the printable set and must be non-empty.
                if (data.isEmpty() || !data.all { val c = it.toInt() and 0xFF; c in 0x20..0x7E || c == 0x0D || c == 0x0A })
                    fail("ENC_STR", kind.name)
                String(data, Charsets.US_ASCII)
            }
            else -> {
                val s = utf8DecodeStrict(data)
                var idx = 0
                while (idx < s.length) {
                    val cp = s.codePointAt(idx)
                    idx += Character.charCount(cp)
                    // Besides C0 controls and DEL, this also rejects the C1 range from U+0080 to
                    // U+009F. Only TEXT keeps newline and tab.
                    val isCtrl = cp < 0x20 || cp == 0x7F || cp in 0x80..0x9F
                    val keepWs = kind == StrKind.TEXT && (cp == 0x0A || cp == 0x09)
                    if (isCtrl && !keepWs) fail("ENC_CONTROL", kind.name)
                }
                // Only NAME and EMOJI require content here. Other kinds in this branch accept
                // empty input.
                if ((kind == StrKind.NAME || kind == StrKind.EMOJI) && data.isEmpty()) fail("ENC_STR", kind.name)
                s
            }
        }
    }

    internal fun checkStr(s: String, kind: StrKind, maxlen: Int): ByteArray {
        val data = s.toByteArray(Charsets.UTF_8)
        checkStrBytes(data, kind, maxlen)
        return data
    }

    fun encUid(uid: String): ByteArray =
        ByteWriter().str(uid, StrKind.UID, 64).done()

    internal fun decodeStr(data: ByteArray, kind: StrKind, maxlen: Int): String {
        val r = ByteReader(data)
        val s = r.str(kind, maxlen)
        r.done()
        return s
    }

    // ---------- base64url (unpadded, canonical) ----------

    private const val B64U = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    fun b64uEnc(b: ByteArray): String {
        val sb = StringBuilder()
        var i = 0
        while (i + 3 <= b.size) {
            val n = ((b[i].toInt() and 0xFF) shl 16) or
                    ((b[i + 1].toInt() and 0xFF) shl 8) or
                    (b[i + 2].toInt() and 0xFF)
            sb.append(B64U[(n shr 18) and 63]).append(B64U[(n shr 12) and 63])
                .append(B64U[(n shr 6) and 63]).append(B64U[n and 63])
            i += 3
        }
        // A trailing single byte yields two characters and two bytes yield three, with no padding.
        // For example, 0xFF gives n = 0xFF0000, indices 63 and 48, so the result is "_w".
        val rem = b.size - i
        if (rem == 1) {
            val n = (b[i].toInt() and 0xFF) shl 16
            sb.append(B64U[(n shr 18) and 63]).append(B64U[(n shr 12) and 63])
        } else if (rem == 2) {
            val n = ((b[i].toInt() and 0xFF) shl 16) or ((b[i + 1].toInt() and 0xFF) shl 8)
            sb.append(B64U[(n shr 18) and 63]).append(B64U[(n shr 12) and 63]).append(B64U[(n shr 6) and 63])
        }
        return sb.toString()
    }

    fun b64uDec(s: String): ByteArray {
        val idx = IntArray(s.length) {
            val p = B64U.indexOf(s[it])
            if (p < 0) fail("B64_ALPHABET")
            p
        }
        // No byte count encodes to a length of 4k+1.
        if (s.length % 4 == 1) fail("B64_LENGTH")
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < idx.size) {
            val chunk = minOf(4, idx.size - i)
            var acc = 0
            for (k in 0 until 4) acc = (acc shl 6) or if (k < chunk) idx[i + k] else 0
            // Each group of c characters yields c−1 bytes: four characters give 3 bytes, and a
            // final group of two gives 1 byte.
            val outBytes = chunk - 1
            for (k in 0 until outBytes) out.write((acc shr (16 - 8 * k)) and 0xFF)
            i += 4
        }
        val b = out.toByteArray()
        // Rejects text with non-zero leftover bits. For example, "_x" decodes to 0xFF, but that
        // re-encodes as "_w".
        if (b64uEnc(b) != s) fail("B64_NONCANONICAL")
        return b
    }

    // ---------- ordering (bytewise lexicographic) ----------

    fun cmp(a: ByteArray, b: ByteArray): Int {
        // Bytes are compared unsigned. When one array is a prefix of the other, the shorter array
        // sorts first.
        val m = minOf(a.size, b.size)
        for (i in 0 until m) {
            val x = a[i].toInt() and 0xFF
            val y = b[i].toInt() and 0xFF
            if (x != y) return x - y
        }
        return a.size - b.size
    }

    val BYTES_ORDER = Comparator<ByteArray> { a, b -> cmp(a, b) }

    fun sortedStrict(keys: List<ByteArray>) {
        // Requires strictly increasing keys, so duplicates fail. Empty and single-element lists
        // pass.
        for (i in 0 until keys.size - 1) {
            if (cmp(keys[i], keys[i + 1]) >= 0) fail("ENC_ORDER")
        }
    }

    // ---------- big-endian helpers ----------

    fun u8(v: Int) = byteArrayOf((v and 0xFF).toByte())
    fun u16(v: Int) = byteArrayOf(((v ushr 8) and 0xFF).toByte(), (v and 0xFF).toByte())
    fun u32(v: Long) = byteArrayOf(
        ((v ushr 24) and 0xFF).toByte(), ((v ushr 16) and 0xFF).toByte(),
        ((v ushr 8) and 0xFF).toByte(), (v and 0xFF).toByte()
    )
    fun u64(v: Long): ByteArray {
        // Caps the value at 2^53−1, the largest integer a double holds exactly. Negative values
        // are rejected.
        if (v < 0 || v > 9_007_199_254_740_991L) fail("ENC_INT_RANGE")
        val out = ByteArray(8)
        for (i in 0 until 8) out[i] = ((v ushr (56 - 8 * i)) and 0xFF).toByte()
        return out
    }
    fun cat(vararg parts: ByteArray): ByteArray {
        var n = 0; for (p in parts) n += p.size
        val out = ByteArray(n); var o = 0
        for (p in parts) { System.arraycopy(p, 0, out, o, p.size); o += p.size }
        return out
    }
}

fun ByteArray.hex(): String {
    val c = "0123456789abcdef"
    val sb = StringBuilder(size * 2)
    // Emits lowercase hex, with the high nibble first.
    for (b in this) { val v = b.toInt() and 0xFF; sb.append(c[v shr 4]).append(c[v and 0xF]) }
    return sb.toString()
}

/** Top-level form of [ByteArray.hex]. */
@JvmName("hexOf")
fun hex(b: ByteArray): String = b.hex()

/** Top-level form of [String.unhex]. */
@JvmName("unhexOf")
fun unhex(s: String): ByteArray = s.unhex()

fun String.unhex(): ByteArray {
    // Rejects an odd-length string, since each byte needs two digits.
    require(length % 2 == 0)
    return ByteArray(length / 2) { ((Character.digit(this[it * 2], 16) shl 4) or
            Character.digit(this[it * 2 + 1], 16)).toByte() }
}
