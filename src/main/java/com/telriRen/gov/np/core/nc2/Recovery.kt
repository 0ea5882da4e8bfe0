package com.telriRen.gov.np.core.nc2

import java.math.BigInteger

object Recovery {

    const val CROCK = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** Crockford Base32 (no padding) of the 16 code bytes → 26 chars. */
    fun rcEncode(code16: ByteArray): String {
        require(code16.size == 16)
        // 128 bits shifted left by 2 give 130 bits, exactly 26 groups of 5, so the last
        // character's low 2 bits are always zero.
        val n = BigInteger(1, code16).shl(2)              // 128 bits, shifted to 130
        val sb = StringBuilder()
        for (i in 0 until 26) {
            val idx = n.shr((25 - i) * 5).toInt() and 31  // msb-first 5-bit groups
            sb.append(CROCK[idx])
        }
        return sb.toString()
    }

    /** Grouped display 5-5-5-5-6. */
    fun rcDisplay(code16: ByteArray): String {
        val s = rcEncode(code16)
        return "${s.substring(0, 5)}-${s.substring(5, 10)}-${s.substring(10, 15)}" +
            "-${s.substring(15, 20)}-${s.substring(20, 26)}"
    }

    /** Decode, applying Crockford I/L→1, O→0 and ignoring '-' and spaces. */
    fun rcDecode(s: String): ByteArray {
        for (c0 in s) {
            // Any non-ASCII character is rejected before case mapping, so only ASCII can reach the
            // alphabet lookup.
            if (c0.code >= 0x80) fail("RC_FORMAT")
        }
        val sb = StringBuilder()
        for (c0 in s) {
            if (c0 == '-' || c0 == ' ') continue
            val c = c0.uppercaseChar().let {
                when (it) { 'I', 'L' -> '1'; 'O' -> '0'; else -> it }
            }
            if (CROCK.indexOf(c) < 0) fail("RC_FORMAT")
            sb.append(c)
        }
        // Separators are removed before this count, so any grouping decodes; 26 characters carry
        // 130 bits.
        if (sb.length != 26) fail("RC_FORMAT")
        var n = BigInteger.ZERO
        for (ch in sb) n = n.shl(5).or(BigInteger.valueOf(CROCK.indexOf(ch).toLong()))
        // low 2 bits must be zero, then shift back and emit exactly 16 big-endian bytes
        if (n.testBit(0) || n.testBit(1)) fail("RC_FORMAT")
        val v = n.shr(2)
        var raw = v.toByteArray()
        val out = ByteArray(16)
        // BigInteger.toByteArray may add a leading 0x00 sign byte; keep last 16 bytes.
        if (raw.size > 16) raw = raw.copyOfRange(raw.size - 16, raw.size)
        // A short array is right-aligned with zero padding. For example, a 15-byte value fills
        // out[1..15] and out[0] stays 0.
        System.arraycopy(raw, 0, out, 16 - raw.size, raw.size)
        return out
    }

    /** Derive (akSeed, akPub, rcBoxSeed, rcBoxPub) from the recovery code. */
    fun rcKeys(code16: ByteArray): RcKeyMaterial {
        val seed = Prim.H(Prim.L("NC2/rc-sign"), code16)
        val rcBoxSeed = Prim.H(Prim.L("NC2/rc-box"), code16)
        return RcKeyMaterial(
            signSeed = seed,
            sigPub = Prim.edPub(seed),
            boxSk = rcBoxSeed,
            boxPub = Prim.x25519Pub(rcBoxSeed),
        )
    }

    /** AKBackupSig signed message: L("NC2/akbackup-sig") ‖ encUid(user) ‖ u64(dlVer) ‖ H(L("NC2/bb") ‖ body). */
    fun backupSigMsg(user: String, dlVer: Long, body: ByteArray): ByteArray =
        Codec.cat(
            Prim.L("NC2/akbackup-sig"), Codec.encUid(user), Codec.u64(dlVer),
            Prim.H(Codec.cat(Prim.L("NC2/bb"), body)),
        )

    /** AEAD key = H(L("NC2/akbackup") ‖ ePub ‖ rcBoxPub ‖ encUid(user), ss). */
    private fun backupKey(ePub: ByteArray, rcBoxPub: ByteArray, user: String, ss: ByteArray): ByteArray =
        Prim.H(Codec.cat(Prim.L("NC2/akbackup"), ePub, rcBoxPub, Codec.encUid(user)), ss)

    /** Seal a backup blob BB. Returned bytes = sealed body(NC2BB v1 … blob) ‖ sig(64). */
    fun backupSeal(
        user: String,
        dlVer: Long,
        epochs: List<Epoch>,
        rcBoxPub: ByteArray,
        akSeed: ByteArray,
        eSk: ByteArray? = null,
        n: ByteArray? = null,
    ): ByteArray {
        // Only the last 64 epochs in Epoch.ORDER are kept, matching the 64 limit used by encEpochs
        // here and decEpochs on open.
        val keep = epochs.sortedWith(Epoch.ORDER).takeLast(64)
        val plain = ByteWriter().raw("NC2BK".toByteArray(Charsets.UTF_8)).u8(1)
            .u64(dlVer).also { Payloads.encEpochs(it, keep, 0, 64) }
            .done()
        // A null eSk or n is replaced by a fresh random value. Only a generated ephemeral key is
        // zeroed below; a caller-supplied one is left intact.
        val ske = eSk ?: Prim.random(32)
        val ePub = Prim.x25519Pub(ske)
        val ss = Prim.dh(ske, rcBoxPub)
        val key = backupKey(ePub, rcBoxPub, user, ss)
        val n24 = n ?: Prim.random(24)
        try {
            val aad = Codec.cat(Prim.L("NC2/akbackup"), Codec.encUid(user), Codec.u64(dlVer))
            val ct = Prim.aeadSeal(key, n24, plain, aad)
            val signedPart = ByteWriter().raw("NC2BB".toByteArray(Charsets.UTF_8)).u8(1).u64(dlVer)
                .fixed(ePub, 32).fixed(n24, 24).blob(ct, 8192).done()
            // The signature covers the version, ePub, nonce and ciphertext. It is appended as 64
            // bytes, which backupOpen reads with take(64).
            return Codec.cat(signedPart, Prim.sign(akSeed, backupSigMsg(user, dlVer, signedPart)))
        } finally {
            Prim.zero(ss); Prim.zero(key)
            if (eSk == null) Prim.zero(ske)
        }
    }

    /** Verify + open BB against the user's [DLStore]; rejects epochs newer than dlVer (RC_EPOCH). */
    fun backupOpen(user: String, bb: ByteArray, rcBoxSk: ByteArray, store: DLStore): BackupContents {
        val r = ByteReader(bb)
        r.magic("NC2BB", 1)
        val dlVer = r.u64(); val ePub = r.take(32); val n24 = r.take(24)
        // After blob(), r.i is the end of the signed part, so the 64-byte signature is excluded
        // from it.
        val ct = r.blob(8192); val signedPart = bb.copyOfRange(0, r.i)
        val sig = r.take(64); r.done()
        // The signature must verify against the akPub of the DeviceList recorded for dlVer.
        val state = store.byVer[dlVer]
        if (state == null || !Prim.verify(state.dl.akPub, backupSigMsg(user, dlVer, signedPart), sig)) fail("RC_BACKUP_SIG")
        val rcBoxPub = Prim.x25519Pub(rcBoxSk)
        // A DH failure reports the same RC_DECRYPT code as a failed AEAD open.
        val ss = try { Prim.dh(rcBoxSk, ePub) } catch (e: Nc2Exception) { fail("RC_DECRYPT") }
        val key = backupKey(ePub, rcBoxPub, user, ss)
        val plain = try {
            Prim.aeadOpen(key, n24, ct, Codec.cat(Prim.L("NC2/akbackup"), Codec.encUid(user), Codec.u64(dlVer)), "RC_DECRYPT")
        } finally { Prim.zero(ss); Prim.zero(key) }
        val rr = ByteReader(plain); rr.magic("NC2BK", 1)
        val innerDlVer = rr.u64(); val epochs = Payloads.decEpochs(rr, 0, 64); rr.done()
        // The encrypted dlVer must match the signed outer one.
        if (innerDlVer != dlVer) fail("RC_DECRYPT")
        // Epochs newer than the backup's DeviceList version are rejected.
        epochs.forEach { if (it.dlVer > dlVer) fail("RC_EPOCH") }
        return BackupContents(dlVer, epochs)
    }
}
