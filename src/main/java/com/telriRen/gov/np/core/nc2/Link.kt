package com.telriRen.gov.np.core.nc2

import java.util.Locale

import kotlin.text.Charsets

object Link {

    /** LinkFP(dskP,spkP) = H("NC2/linkfp"||dskP||spkP||u32(spkId)||u64(spkExp)). */
    fun linkFp(dskPub: ByteArray, spkPub: ByteArray, spkId: Long, spkExp: Long): ByteArray =
        Prim.H(Codec.cat(Prim.L("NC2/linkfp"), dskPub, spkPub, Codec.u32(spkId), Codec.u64(spkExp)))

    /** QR text: "nc2link:1:" + b64url(linkID)+":"+b64url(S16)+":"+b64url(LinkFP). */
    fun linkQr(linkId: ByteArray, s16: ByteArray, fpN: ByteArray): String =
        "nc2link:1:" + Codec.b64uEnc(linkId) + ":" + Codec.b64uEnc(s16) + ":" + Codec.b64uEnc(fpN)

    /** Canonical bundle plaintext B. `akSeed` null ⇒ ak-seed-opt = 0. */
    fun encodeBundle(b: LinkBundle): ByteArray {
        val w = ByteWriter().raw("NC2LB".toByteArray(Charsets.UTF_8)).u8(1)
            .fixed(b.akPub, 32).u64(b.dlVer).fixed(b.dlHash, 32).fixed(b.aDev, 16)
        // The bounds 0 and 64 must match decodeBundle, or a bundle that encodes cleanly would fail
        // to decode.
        Payloads.encEpochs(w, b.epochs, 0, 64)
        // The presence flag is written before the seed. decodeBundle reads in the same order, so
        // the field order here is fixed.
        w.u64(b.hf).opt(b.akSeed != null)
        b.akSeed?.let { w.fixed(it, 32) }
        return w.done()
    }

    fun decodeBundle(b: ByteArray): LinkBundle {
        // The magic and version must match encodeBundle.
        val r = ByteReader(b); r.magic("NC2LB", 1)
        val akPub = r.take(32); val dlVer = r.u64(); val dlHash = r.take(32); val aDev = r.take(16)
        val epochs = Payloads.decEpochs(r, 0, 64); val hf = r.u64()
        val akSeed = if (r.opt()) r.take(32) else null
        r.done()
        return LinkBundle(akPub, dlVer, dlHash, aDev, epochs, hf, akSeed)
    }

    /** K_link = H("NC2/link"||ePub||spkNPub||devN||u32(spkNId)||S16||linkID), keyed with the DH secret [ss]. */
    fun linkKey(
        ePub: ByteArray, spkNPub: ByteArray, devN: ByteArray, spkNId: Long,
        s16: ByteArray, linkId: ByteArray, ss: ByteArray,
    ): ByteArray = Prim.H(Codec.cat(Prim.L("NC2/link"), ePub, spkNPub, devN, Codec.u32(spkNId), s16, linkId), ss)

    /** Link-bundle signature message, signed with DSK-A:
     *  "NC2/linkbundle"||linkID||devN||H("NC2/lbct"||ePub||n||ct). */
    fun bundleSigMsg(linkId: ByteArray, devN: ByteArray, ePub: ByteArray, n: ByteArray, ct: ByteArray): ByteArray =
        Codec.cat(Prim.L("NC2/linkbundle"), linkId, devN, Prim.H(Codec.cat(Prim.L("NC2/lbct"), ePub, n, ct)))

    /**
     * Seals the canonical Link bundle for `spkN` and signs it with DSK-A.
     * [eSk]/[n] are random when not supplied.
     */
    fun seal(
        aDskSeed: ByteArray, devN: ByteArray, spkNId: Long, spkNPub: ByteArray, s16: ByteArray,
        linkId: ByteArray, bundle: ByteArray, eSk: ByteArray? = null, n: ByteArray? = null,
    ): SealedLink {
        val e = eSk ?: Prim.random(32)
        val ePub = Prim.x25519Pub(e)
        val ss = Prim.dh(e, spkNPub)
        val k = linkKey(ePub, spkNPub, devN, spkNId, s16, linkId, ss)
        val nonce = n ?: Prim.random(24)
        return try {
            // ad = "NC2/link"||linkID||devN
            val ad = Codec.cat(Prim.L("NC2/link"), linkId, devN)
            val ct = Prim.aeadSeal(k, nonce, bundle, ad)
            // The signature covers linkId and devN directly, and ePub, nonce and ct through a
            // hash. Changing any of them breaks verification in open.
            SealedLink(ePub, nonce, ct, Prim.sign(aDskSeed, bundleSigMsg(linkId, devN, ePub, nonce, ct)))
        } finally {
            // A caller-supplied eSk is not zeroed here, because the caller still owns it. The
            // generated key and the derived secrets are always wiped, even when sealing or signing
            // throws.
            Prim.zero(ss); Prim.zero(k); if (eSk == null) Prim.zero(e)
        }
    }

    /**
     * Post-decrypt verification of an opened B against the device-list state [stNew].
     */
    fun verify(bundle: LinkBundle, stNew: DLState, devN: ByteArray) {
        val dl = stNew.dl
        // 1. B.aDev must equal the device list's signer.
        if (!bundle.aDev.contentEquals(dl.by)) fail("LINK_ADEV")

        // 2. B.akPub/B.dlVer/B.dlHash == the dl-state's akPub/ver/hash.
        if (
            !Prim.ctEq(bundle.akPub, dl.akPub) ||
            bundle.dlVer != dl.ver ||
            !Prim.ctEq(bundle.dlHash, stNew.hash)
        ) fail("LINK_DL")

        // 3. devN must be listed in the device list.
        val devInDl = dl.dev(devN) ?: fail("LINK_DL")

        // 4. B.hf == the listed device's hf.
        if (bundle.hf != devInDl.hf) fail("LINK_HF")

        // 5. Every epoch: createdMs >= hf and dlVer <= dl-state ver.
        for (e in bundle.epochs) {
            // An epoch created before the device's hf, or tied to a newer device-list version than
            // stNew, is rejected.
            if (e.createdMs < devInDl.hf || e.dlVer > dl.ver) fail("LINK_EPOCH")
        }

        // 6. akSeed present iff devN is an approver, and then it must derive AK_pub.
        if (devInDl.approver) {
            // The seed must derive the list's akPub, so a seed that does not belong to that key
            // fails with LINK_SEED.
            if (bundle.akSeed == null || !Prim.ctEq(Prim.edPub(bundle.akSeed), dl.akPub)) fail("LINK_SEED")
        } else if (bundle.akSeed != null) fail("LINK_SEED")
    }

    /**
     * Open + fully verify a received sealed Link bundle; returns the verified B.
     */
    fun open(
        spkN: SPK, devN: ByteArray, s16: ByteArray, linkId: ByteArray,
        ePub: ByteArray, n: ByteArray, ct: ByteArray, sigA: ByteArray,
        stNew: DLState,
    ): LinkBundle {
        // The device-list signer's entry supplies the key that signed the bundle.
        val by = stNew.dl.dev(stNew.dl.by) ?: fail("LINK_ADEV")

        // 1. Signature first, before any DH.
        if (!Prim.verify(by.dskPub, bundleSigMsg(linkId, devN, ePub, n, ct), sigA))
            fail("LINK_SIG")

        // 2. Derive K_link and open; DH or AEAD failure yields LINK_DECRYPT.
        val ss = try { Prim.dh(spkN.sk, ePub) } catch (e: Nc2Exception) { fail("LINK_DECRYPT") }
        val k = linkKey(ePub, spkN.pub, devN, spkN.spkId, s16, linkId, ss)
        val bBytes = try {
            val ad = Codec.cat(Prim.L("NC2/link"), linkId, devN)
            Prim.aeadOpen(k, n, ct, ad, "LINK_DECRYPT")
        } finally {
            // ss and k are wiped whether aeadOpen succeeds or throws.
            Prim.zero(ss); Prim.zero(k)
        }
        // Decoding happens only after the signature and AEAD checks pass, so unauthenticated bytes
        // are never parsed.
        val b = decodeBundle(bBytes)

        // 3. Structural ties to the dl-state.
        verify(b, stNew, devN)
        return b
    }

    /** SAS commitment: commit = H("NC2/sas-c"||R_N||LinkFP). */
    fun sasCommit(rN: ByteArray, fpN: ByteArray) = Prim.H(Codec.cat(Prim.L("NC2/sas-c"), rN, fpN))

    /** Checks a revealed R_N against an earlier commitment. */
    fun sasCheckCommit(c: ByteArray, rN: ByteArray, fpN: ByteArray) {
        if (!Prim.ctEq(sasCommit(rN, fpN), c)) fail("LINK_SAS_COMMIT")
    }

    /** SAS digits: b = H("NC2/sas"||R_N||R_A||LinkFP||AK_pub||DSK-A_pub),
     *  6-digit string = b[0:4] big-endian mod 1000000 (leading zeros kept). */
    fun sasDigits(rN: ByteArray, rA: ByteArray, fpN: ByteArray, akPub: ByteArray, aDskPub: ByteArray): String {
        val b = Prim.H(Codec.cat(Prim.L("NC2/sas"), rN, rA, fpN, akPub, aDskPub))
        var v = 0L
        // Masking with 0xFF stops sign extension. Bytes 0x00 0x0F 0x42 0x40 give 1000000, which
        // maps to "000000".
        for (i in 0..3) v = (v shl 8) or (b[i].toLong() and 0xFF) // u32 big-endian from b[0:4]
        // Locale.ROOT keeps the digits ASCII whatever the default locale is, and %06d pads, so 42
        // becomes "000042".
        return String.format(Locale.ROOT, "%06d", v % 1_000_000)
    }

    fun sasS16(rN: ByteArray, rA: ByteArray) = Prim.H16(Codec.cat(Prim.L("NC2/sas-s"), rN, rA))
}
