/*
 * Builds the byte strings that are signed or hashed by concatenating a distinct L label with the
 * encoded user id and fixed fields in a set order. The label differs for each statement kind.
 * Turns a user id and key into a fingerprint and renders it as 30 decimal digits. Combines two
 * parties into a safety number or QR payload that comes out the same whichever party is passed
 * first.
 */
package com.telriRen.gov.np.core.nc2

import com.telriRen.gov.np.core.nc2.Codec.b64uEnc
import com.telriRen.gov.np.core.nc2.Codec.cat
import com.telriRen.gov.np.core.nc2.Codec.cmp
import com.telriRen.gov.np.core.nc2.Codec.encUid
import com.telriRen.gov.np.core.nc2.Codec.u64
import com.telriRen.gov.np.core.nc2.Prim.H
import com.telriRen.gov.np.core.nc2.Prim.H16
import com.telriRen.gov.np.core.nc2.Prim.L
import java.util.Locale

/** NC/2 signed-statement builders, receipts and safety numbers. */
internal object Statements {
    // ---- signed statements ------------------------------------------------------
    fun deviceId(dskPub: ByteArray): ByteArray = H16(cat(L("NC2/devid"), dskPub))
    fun regMsg(user: String, serverNonce: ByteArray, dev: ByteArray) =
        cat(L("NC2/reg"), encUid(user), serverNonce, dev)
    fun bindMsg(user: String, nonce: ByteArray, dev: ByteArray) =
        cat(L("NC2/bind"), encUid(user), nonce, dev)
    fun leaveMsg(user: String, dev: ByteArray, ts: Long) =
        cat(L("NC2/leave"), encUid(user), dev, u64(ts))
    fun reinstateMsg(user: String, dev: ByteArray, nonce: ByteArray) =
        cat(L("NC2/reinstate"), encUid(user), dev, nonce)
    fun vetoMsg(user: String, ver: Long, h: ByteArray) =
        cat(L("NC2/dl-veto"), encUid(user), u64(ver), h)
    fun resetIntentMsg(user: String, ver: Long, prev: ByteArray, akNew: ByteArray, intentTs: Long, resetId: ByteArray) =
        cat(L("NC2/reset-intent"), encUid(user), u64(ver), prev, akNew, u64(intentTs), resetId)
    fun resetCancelMsg(user: String, resetId: ByteArray) = cat(L("NC2/reset-cancel"), encUid(user), resetId)
    /**
     * The backup blob enters as its own labelled hash rather than as raw bytes.
     */
    fun backupPutMsg(user: String, dlVer: Long, bb: ByteArray, nonce: ByteArray) =
        cat(L("NC2/backup-put"), encUid(user), u64(dlVer), H(cat(L("NC2/bb"), bb)), nonce)
    fun rkRotateMsg(newPub: ByteArray, validFromMs: Long) =
        cat(L("NC2/rk-rotate"), newPub, u64(validFromMs))
    /**
     * The display name is length-prefixed through ByteWriter.str with NAME rules and limit 128, so
     * the timestamp after it cannot run into the name bytes.
     */
    fun nameMsg(user: String, display: String, ts: Long) =
        cat(L("NC2/name"), encUid(user), ByteWriter().str(display, StrKind.NAME, 128).done(), u64(ts))

    // ---- receipts ------------------------------------------------------------------
    fun receiptMsg(msgId: String, seq: Long, serverTs: Long, envHash: ByteArray) =
        cat(L("NC2/receipt"), ByteWriter().str(msgId, StrKind.ASCII, 64).done(),
            u64(seq), u64(serverTs), envHash)

    // ---- PRF key-wrap ------------------------------------------------------------------
    fun prfWrapKey(prfOut: ByteArray): ByteArray = H(L("NC2/ak-prf"), prfOut)

    // ---- safety numbers ------------------------------------------------------------------
    fun fingerprint(user: String, akPub: ByteArray): ByteArray = H(cat(L("NC2/fp"), encUid(user), akPub))

    /**
     * Reads only fp[0] to fp[29], so fp needs at least 30 bytes. For example, chunk 00 00 00 01 02
     * gives 258, printed as 00258.
     */
    fun fpDigits(fp: ByteArray): String = buildString {
        // 6×5-byte chunks; 5 bytes is < 2^40 so Long math is exact; mod 10^5.
        for (i in 0 until 6) {
            var v = 0L
            for (j in 0 until 5) v = (v shl 8) or (fp[i * 5 + j].toLong() and 0xFF)
            append(String.format(Locale.ROOT, "%05d", v % 100000))
        }
    }

    /**
     * Orders the two parties by cmp on the UTF-8 bytes of their user ids, so swapping the
     * arguments gives the same list. Equal ids keep argument order because sortedWith is stable.
     */
    private fun pairs(a: String, akA: ByteArray, b: String, akB: ByteArray) =
        listOf(a to akA, b to akB).sortedWith { p, q ->
            cmp(p.first.toByteArray(Charsets.UTF_8), q.first.toByteArray(Charsets.UTF_8))
        }

    /**
     * Two 30-digit fpDigits blocks are joined, with the party whose id sorts first placed first.
     */
    fun safetyNumber(u1: String, ak1: ByteArray, u2: String, ak2: ByteArray): String =
        pairs(u1, ak1, u2, ak2).joinToString("") { (u, ak) -> fpDigits(fingerprint(u, ak)) }  // total length 60

    fun safetyQr(u1: String, ak1: ByteArray, u2: String, ak2: ByteArray): String {
        // Each part is the encoded user id followed by the full fingerprint rather than its
        // digits. The parts keep pairs order and are then base64url-encoded after the nc2safety:1:
        // prefix.
        val parts = pairs(u1, ak1, u2, ak2).map { (u, ak) -> cat(encUid(u), fingerprint(u, ak)) }
        return "nc2safety:1:" + b64uEnc(cat(*parts.toTypedArray()))
    }
}
