package com.telriRen.gov.np.core.nc2

/** The Header wire format. Supported pair: ⟨v 2, suite 1⟩ only.
 *
 *  Layout: magic "NC2HD"; v, u8; suite, u8; ckind, u8; cid;
 *  frm: str(uid); fd: bytes[16]; to: [str(uid)] (sorted);
 *  mid: bytes[16]; ts: u64; dseq: u64; heads: [⟨user: str(uid),
 *  ver: u64, hash: bytes[32]⟩] (user-sorted); tgt: [bytes[16]]
 *  (sorted); exc: [⟨id: bytes[16], reason: u8⟩] (id-sorted);
 *  sk: opt<⟨skid: bytes[8], i: u32⟩>; rv: opt<u64>; flags: u8.
 *
 *  `hdr_core = H(L("NC2/hdr") ‖ hdr)`. */
object Hdr {

    private fun strOrder(a: String, b: String): Int =
        Codec.cmp(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))

    /** Encodes, then validates the result by decoding it back. */
    fun encode(h: Header): ByteArray {
        val bytes = encodeUnchecked(h)
        // The decoded result is discarded; decoding only makes an invalid header throw before its
        // bytes are returned.
        decode(bytes)
        return bytes
    }

    /** Serializes without validation; normal sending uses [encode]. */
    fun encodeUnchecked(h: Header): ByteArray {
        val w = ByteWriter()
        w.raw("NC2HD".toByteArray(Charsets.UTF_8)).u8(h.v).u8(h.suite).u8(h.ckind)
        for (s in h.cid) w.str(s, StrKind.UID, 64)
        w.str(h.frm, StrKind.UID, 64).fixed(h.fd, 16)
        // Sorting here lets callers pass any order; duplicates still fail when the result is
        // decoded.
        val to = h.to.sortedWith { a, b -> strOrder(a, b) }
        w.count(to.size, 400)
        for (s in to) w.str(s, StrKind.UID, 64)
        w.fixed(h.mid, 16).u64(h.ts).u64(h.dseq)
        val heads = h.heads.sortedWith { a, b -> strOrder(a.user, b.user) }
        // 401 leaves room for one head per recipient plus the sender.
        w.count(heads.size, 401)
        for (hd in heads) w.str(hd.user, StrKind.UID, 64).u64(hd.ver).fixed(hd.hash, 32)
        val tgt = h.tgt.sortedWith(Codec.BYTES_ORDER)
        w.count(tgt.size, 400)
        for (d in tgt) w.fixed(d, 16)
        val exc = h.exc.sortedWith { a, b ->
            val c = Codec.cmp(a.id, b.id); if (c != 0) c else a.reason - b.reason
        }
        w.count(exc.size, 400)
        for (e in exc) w.fixed(e.id, 16).u8(e.reason)
        w.opt(h.sk != null)
        h.sk?.let { w.fixed(it.skid, 8).u32(it.i) }
        w.opt(h.rv != null)
        h.rv?.let { w.u64(it) }
        w.u8(h.flags)
        return w.done()
    }

    /** Decodes and validates a header; fails with an error code on any violation. */
    fun decode(b: ByteArray): Header {
        // The size cap is checked before any parsing.
        if (b.size > 16384) fail("ENC_LEN", "hdr")
        val r = ByteReader(b)
        if (!r.take(5).contentEquals("NC2HD".toByteArray(Charsets.UTF_8))) fail("ENC_MAGIC")
        val v = r.u8(); val suite = r.u8()
        if (v != 2 || suite != 1) fail("UNSUPPORTED_VERSION")
        val ckind = r.u8()
        val cid = when (ckind) {
            1 -> {
                val a = r.str(StrKind.UID, 64); val bb = r.str(StrKind.UID, 64)
                if (strOrder(a, bb) >= 0) fail("HDR_CID")   // strict bytewise order, no dup
                listOf(a, bb)
            }
            2, 3, 4 -> listOf(r.str(StrKind.UID, 64))
            else -> fail("HDR_CID")
        }
        val frm = r.str(StrKind.UID, 64); val fd = r.take(16)
        val to = List(r.count(400)) { r.str(StrKind.UID, 64) }
        val mid = r.take(16); val ts = r.u64(); val dseq = r.u64()
        val heads = List(r.count(401)) { Head(r.str(StrKind.UID, 64), r.u64(), r.take(32)) }
        val tgt = List(r.count(400)) { r.take(16) }
        val exc = List(r.count(400)) { Exc(r.take(16), r.u8()) }
        val sk = if (r.opt()) SenderKeyRef(r.take(8), r.u32()) else null
        val rv = if (r.opt()) r.u64() else null
        val flags = r.u8()
        r.done()

        // Canonical-order + no-duplicate checks.
        Codec.sortedStrict(to.map { it.toByteArray(Charsets.UTF_8) })
        Codec.sortedStrict(heads.map { it.user.toByteArray(Charsets.UTF_8) })
        Codec.sortedStrict(tgt)
        Codec.sortedStrict(exc.map { it.id })

        // dseq starts at 1; 0 is rejected.
        if (dseq < 1) fail("HDR_DSEQ")
        // Only the two low bits may be set, so flags 4 fails.
        if (flags and 3.inv() != 0) fail("HDR_FLAGS")
        if (ckind == 4 && flags and 2 == 0) fail("HDR_FLAGS", "self requires NOHIST")
        for (e in exc) if (e.reason !in 1..5) fail("HDR_EXC")
        if (ckind != 4) for (e in exc) if (e.reason == 5) fail("HDR_EXC", "not_addressed only in self")
        val target = tgt.map { hex(it) }.toSet()
        val excIds = exc.map { hex(it.id) }.toSet()
        val fdHex = hex(fd)
        // Each device id may appear in at most one of fd, tgt and exc.
        if (target.intersect(excIds).isNotEmpty() || fdHex in target || fdHex in excIds)
            fail("HDR_DEVSET")
        when (ckind) {
            1 -> {
                // For ckind 1, frm must be one cid member and to must be exactly the other.
                val other = if (frm == cid[0]) cid[1] else cid[0]
                if (frm !in cid || to != listOf(other)) fail("HDR_CID")
            }
            4 -> if (cid != listOf(frm) || to != listOf(frm)) fail("HDR_CID")
        }
        // getValue cannot miss here because ckind was already limited to 1..4.
        val (minMembers, maxMembers, maxDevices) = Header.CK_LIMITS.getValue(ckind)
        if (to.size !in minMembers..maxMembers ||
            tgt.size + exc.size > maxDevices) fail("HDR_COUNT")
        // Heads must name exactly the sender and every recipient.
        if (heads.map { it.user }.toSet() != to.toSet() + frm) fail("HDR_HEADS")
        if (ckind == 1 || ckind == 4) {
            // sk/rv are not allowed for ckind 1 or 4.
            if (sk != null || rv != null) fail("HDR_SK")
        }
        return Header(ckind, cid, frm, fd, to, mid, ts, dseq, heads, tgt, exc, sk, rv, flags, v, suite)
    }

    /** `hdr_core` of the encoded header bytes. */
    fun coreOf(hdrBytes: ByteArray): ByteArray = Prim.H(Codec.cat(Prim.L("NC2/hdr"), hdrBytes))

    /** Key bytes for the conversation: ckind followed by the encoded cids. */
    fun cidKey(h: Header): ByteArray =
        Codec.cat(Codec.u8(h.ckind), *h.cid.map { Codec.encUid(it) }.toTypedArray())
}
