/*
 * Builds and parses three versioned binary records (envelope, per-device wrap, history wrap) with
 * ByteWriter and ByteReader, and derives hashes, keys and a commitment from label-prefixed
 * concatenations. seal checks the header against the targets and sender, encrypts the padded
 * payload under a content key, commits to that key and signs. It then wraps the key for each
 * target device and, when an epoch is given, for history. openHw reverses the history wrap and
 * rechecks the commitment. lateWrapAllowed decides whether a device may get a wrap after sealing.
 */
package com.telriRen.gov.np.core.nc2

object Envelope {
    const val CT_MAX: Int = 65536 + 16
    fun encodeEnv(hdrBytes: ByteArray, n: ByteArray, cm: ByteArray, sig: ByteArray, ct: ByteArray): ByteArray {
        // The order of fields must match decodeEnv: magic and version 1, then a header blob of at
        // most 16384 bytes, then fixed 24, 32 and 64 byte fields, then ct.
        return ByteWriter().raw("NC2EV".toByteArray(Charsets.UTF_8)).u8(1).blob(hdrBytes, 16384).fixed(n, 24).fixed(cm, 32).fixed(sig, 64).blob(ct, 65536 + 16).done()
    }

    fun decodeEnv(b: ByteArray): DecodedEnv {
        val r = ByteReader(b)
        r.magic("NC2EV", 1)
        val hdrBytes = r.blob(16384)
        val n = r.take(24)
        val cm = r.take(32)
        val sig = r.take(64)
        val ct = r.blob(65536 + 16)
        r.done()
        // ct must be exactly 16 bytes longer than a bucket size. For example, a 1040-byte ct
        // passes only if 1024 is in BUCKETS.
        if (!Prim.BUCKETS.contains(ct.size - 16)) {
            fail("ENV_CT_LEN")
        }
        return DecodedEnv(hdrBytes, n, cm, sig, ct)
    }

    fun envHash(env: ByteArray): ByteArray {
        return Prim.H(Codec.cat(Prim.L("NC2/env"), env))
    }

    fun sigMsg(core: ByteArray, n: ByteArray, ct: ByteArray, cm: ByteArray): ByteArray {
        return Codec.cat(Prim.L("NC2/sig"), core, Prim.H(Codec.cat(Prim.L("NC2/ct"), n, ct)), cm)
    }

    fun commit(cek: ByteArray, core: ByteArray): ByteArray {
        // openHw recomputes this from the opened cek to check it against cm.
        return Prim.H(Codec.cat(Prim.L("NC2/commit"), core), cek)
    }

    fun wrapKey(ss: ByteArray, ePub: ByteArray, spkPub: ByteArray, dev: ByteArray, spkId: Long, core: ByteArray): ByteArray {
        // Changing any of ePub, spkPub, dev, spkId or core gives a different wrap key for the same
        // ss.
        return Prim.H(Codec.cat(Prim.L("NC2/wrap"), ePub, spkPub, dev, Codec.u32(spkId), core), ss)
    }

    fun encodeWrap(dev: ByteArray, spkId: Long, ePub: ByteArray, wn: ByteArray, w: ByteArray): ByteArray {
        return ByteWriter().raw("NC2WR".toByteArray(Charsets.UTF_8)).u8(1).fixed(dev, 16).u32(spkId).fixed(ePub, 32).fixed(wn, 24).fixed(w, 48).done()
    }

    fun decodeWrap(b: ByteArray): DecodedWrap {
        val r = ByteReader(b)
        r.magic("NC2WR", 1)
        // Kotlin evaluates arguments left to right, so the reads follow the field order of
        // encodeWrap.
        val wrap = DecodedWrap(r.take(16), r.u32(), r.take(32), r.take(24), r.take(48))
        r.done()
        return wrap
    }

    fun encodeHw(ep: ByteArray, hn: ByteArray, w: ByteArray): ByteArray {
        return ByteWriter().raw("NC2HW".toByteArray(Charsets.UTF_8)).u8(1).fixed(ep, 8).fixed(hn, 24).fixed(w, 48).done()
    }

    fun decodeHw(b: ByteArray): DecodedHw {
        val r = ByteReader(b)
        r.magic("NC2HW", 1)
        val hw = DecodedHw(r.take(8), r.take(24), r.take(48))
        r.done()
        return hw
    }

    fun makeWrap(cek: ByteArray, core: ByteArray, dev: ByteArray, spkId: Long, spkPub: ByteArray, eSk: ByteArray? = null, wn: ByteArray? = null): ByteArray {
        // A caller-supplied eSk is not zeroed in the finally block; only a generated one is.
        val e = if (eSk == null) Prim.random(32) else eSk
        val ePub = Prim.x25519Pub(e)
        val ss = Prim.dh(e, spkPub)
        val wk = wrapKey(ss, ePub, spkPub, dev, spkId, core)
        val wnn = if (wn == null) Prim.random(24) else wn
        try {
            // The associated data binds the sealed cek to dev and spkId.
            return encodeWrap(dev, spkId, ePub, wnn, Prim.aeadSeal(wk, wnn, cek, Codec.cat(Prim.L("NC2/wrap"), dev, Codec.u32(spkId))))
        } finally {
            Prim.zero(ss)
            Prim.zero(wk)
            if (eSk == null) Prim.zero(e)
        }
    }

    fun histKey(e: Epoch, core: ByteArray): ByteArray {
        return Prim.H(Codec.cat(Prim.L("NC2/hist"), e.ep, core), e.k)
    }

    fun makeHw(cek: ByteArray, core: ByteArray, e: Epoch, user: String, hn: ByteArray? = null): ByteArray {
        val nn = hn ?: Prim.random(24)
        val hk = histKey(e, core)
        try {
            return encodeHw(e.ep, nn, Prim.aeadSeal(hk, nn, cek, Codec.cat(Prim.L("NC2/hist"), e.ep, Codec.encUid(user))))
        } finally {
            Prim.zero(hk)
        }
    }

    fun openHw(hw: ByteArray, core: ByteArray, cm: ByteArray, epochs: Map<String, Epoch>, user: String): ByteArray {
        val h = decodeHw(hw)
        val e = epochs[h.ep.hex()] ?: fail("HK_EPOCH_MISSING")
        // Both the key and the associated data depend on the user, so a different user fails with
        // WRAP_FAIL.
        val cek = Prim.aeadOpen(histKey(e, core), h.hn, h.w, Codec.cat(Prim.L("NC2/hist"), h.ep, Codec.encUid(user)), "WRAP_FAIL")
        // Even after decryption succeeds, the cek is accepted only if it matches the envelope's
        // commitment.
        if (!Prim.ctEq(commit(cek, core), cm)) fail("COMMIT_MISMATCH")
        return cek
    }

    fun seal(dk: DeviceKeys, hdr: Header, payloadBytes: ByteArray, targets: List<WrapTarget>, epoch: Epoch?, rnd: SealRandom? = null): Sealed {
        val r = rnd ?: SealRandom()
        // Comparing sorted hex lists ignores order but still counts duplicates.
        val sortedTgt = targets.map { it.dev.hex() }.sorted()
        val expectedTgt = hdr.tgt.map { it.hex() }.sorted()
        if (sortedTgt != expectedTgt) fail("SEAL_TGT")
        if (!hdr.fd.contentEquals(dk.id)) fail("SEAL_FD")
        val payload = Payloads.decode(payloadBytes)
        Payloads.checkPolicy(hdr, payload, "SEAL_POLICY")
        // A history wrap is refused when the header sets nohist.
        if (epoch != null && hdr.nohist) fail("SEAL_HW")
        val hdrBytes = Hdr.encode(hdr)
        val core = Hdr.coreOf(hdrBytes)
        // Any value that SealRandom leaves null is drawn fresh.
        val cek = r.cek ?: Prim.random(32)
        val n = r.n ?: Prim.random(24)
        // The payload is padded before encryption, and core is used as associated data.
        val ct = Prim.aeadSeal(cek, n, Prim.pad(payloadBytes), core)
        val cm = commit(cek, core)
        val env = encodeEnv(hdrBytes, n, cm, Prim.sign(dk.dskSeed, sigMsg(core, n, ct, cm)), ct)
        val wrapCts = LinkedHashMap<String, ByteArray>()
        val wrapPairs = LinkedHashMap<String, Pair<ByteArray, ByteArray>>()
        // Sorting by device bytes gives wrapCts a stable insertion order.
        for (t in targets.sortedWith { x, y -> Codec.cmp(x.dev, y.dev) }) {
            val pair = r.wraps[t.dev.hex()]
            // eSk is never null here, so makeWrap leaves it unzeroed and it can be returned in
            // wrapPairs.
            val eSk = pair?.first ?: Prim.random(32)
            val wn = pair?.second ?: Prim.random(24)
            wrapCts[t.dev.hex()] = makeWrap(cek, core, t.dev, t.spkId, t.spkPub, eSk, wn)
            wrapPairs[t.dev.hex()] = eSk to wn
        }
        var hn: ByteArray? = null
        var hw: ByteArray? = null
        if (epoch != null) {
            hn = r.hn ?: Prim.random(24)
            hw = makeHw(cek, core, epoch, hdr.frm, hn)
        }
        // The returned SealRandom holds every cek, nonce and ephemeral key that was used, so
        // passing it back reproduces the same ciphertexts and wraps.
        return Sealed(env, wrapCts, hw, cek, core, hdrBytes, SealRandom(cek, n, wrapPairs, hn))
    }

    fun lateWrapAllowed(hdr: Header, target: ByteArray, current: Map<String, DLState>, inactive: Set<String> = emptySet()): Boolean {
        // A ckind of 4, nohist or an inactive target always denies.
        if (hdr.ckind == 4 || hdr.nohist || inactive.contains(target.hex())) return false
        // Takes the first dl, looking at the sender and then the recipients, that has an entry for
        // the target. If none has one, the answer is false.
        val dl = (listOf(hdr.frm) + hdr.to).mapNotNull { current[it]?.dl }.firstNotNullOfOrNull { it.dev(target) }
            ?: return false
        val exc = hdr.excReason(target)
        // When an exception reason is present, it alone decides, and only 1 or 2 allow.
        if (exc != null) return exc == 1 || exc == 2
        if (hdr.inTgt(target)) return false
        // For example, added=100, hf=150 and ts=140 gives false, while ts=150 gives true.
        return hdr.ts >= maxOf(dl.added, dl.hf)
    }
}
