package com.telriRen.gov.np.core.nc2

/** Encoding, decoding and verification of signed SPK records. */
object SpkOps {
    const val EXC_LEFT = 3
    const val EXC_NOT_ADDRESSED = 5

    const val EXC_SUSPENDED = 4

    const val EXC_SPK_MISSING = 2

    const val EXC_SPK_EXPIRED = 1
    /**
     * These are the signed bytes; the field widths must match encodeSpkRecord and decodeSpkRecord.
     */
    fun spkMsg(dev: ByteArray, spkId: Long, pub: ByteArray, exp: Long): ByteArray =
        Codec.cat(Prim.L("NC2/spk"), dev, Codec.u32(spkId), pub, Codec.u64(exp))

    fun encodeSpkRecord(dev: ByteArray, s: SPK): ByteArray =
        ByteWriter().raw("NC2SK".toByteArray()).u8(1).fixed(dev, 16)
            .u32(s.spkId).fixed(s.pub, 32).u64(s.exp).fixed(s.sig, 64).done()

    /**
     * The field widths mirror encodeSpkRecord, so any layout change must be made in both.
     */
    fun decodeSpkRecord(rec: ByteArray): Pair<SPKRecord, ByteArray> {
        val r = ByteReader(rec); r.magic("NC2SK", 1)
        val dev = r.take(16); val spkId = r.u32(); val pub = r.take(32)
        val exp = r.u64(); val sig = r.take(64); r.done()
        return SPKRecord(dev, spkId, pub, exp) to sig
    }

    /**
     Verify an SPK record against the device's public key: the record must belong
     to that device, carry a valid signature and a valid X25519 point, not be
     expired (one day of local clock slack) and not expire more than 15 days ahead.
     */
    fun verifySpkRecord(rec: ByteArray, dskPub: ByteArray, serverNow: Long, localNow: Long): SPKRecord {
        val (spkRec, sig) = decodeSpkRecord(rec)
        if (!spkRec.dev.contentEquals(Statements.deviceId(dskPub))) fail("SPK_DEVICE")
        if (!Prim.verify(dskPub, spkMsg(spkRec.dev, spkRec.spkId, spkRec.pub, spkRec.exp), sig)) fail("SPK_SIG")
        if (!Prim.x25519PubOk(spkRec.pub)) fail("SPK_POINT")
        // Fails when already expired by server time, or more than one day (86400000 ms) behind
        // local time.
        if (spkRec.exp < serverNow || spkRec.exp < localNow - Prim.DAY_MS) fail("SPK_EXPIRED")
        // 1296000000 ms is 15 days, counted from the later of the two clocks.
        if (spkRec.exp > maxOf(serverNow, localNow) + 1296000000L) fail("SPK_VALIDITY")
        return spkRec
    }

    /**
     * Null or unlisted codes fall back to EXC_SPK_MISSING.
     */
    fun excReasonFor(code: String?): Int = EXC_REASON[code] ?: EXC_SPK_MISSING

    private val EXC_REASON = mapOf(
        "SPK_EXPIRED" to EXC_SPK_EXPIRED, "SPK_VALIDITY" to EXC_SPK_EXPIRED,
        "SPK_SIG" to EXC_SPK_MISSING, "SPK_DEVICE" to EXC_SPK_MISSING,
        "SPK_POINT" to EXC_SPK_MISSING, "DH_ZERO" to EXC_SPK_MISSING,
    )

    /** The first verifiable SPK in a record set, latest expiry first (then highest id),
     or the exclusion reason of the first failure when none verifies. */
    fun chooseSpk(records: List<ByteArray>, dskPub: ByteArray, serverNow: Long, localNow: Long):
            Pair<SPKRecord?, Int?> {
        // Undecodable records are dropped here and never supply an exclusion code.
        val parsed = records.mapNotNull {
            try { decodeSpkRecord(it).first to it } catch (e: Nc2Exception) { null }
        }
            .sortedWith(compareByDescending<Pair<SPKRecord, ByteArray>> { it.first.exp }
                .thenByDescending { it.first.spkId })
        // Only the code of the highest-ranked failing record is kept.
        var firstCode: String? = null
        for ((_, rec) in parsed) {
            try { return verifySpkRecord(rec, dskPub, serverNow, localNow) to null }
            catch (e: Nc2Exception) { if (firstCode == null) firstCode = e.code }
        }
        // With no decodable records firstCode stays null, giving EXC_SPK_MISSING.
        return null to excReasonFor(firstCode)
    }
}
