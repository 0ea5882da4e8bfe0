/*
 * Serialises and parses the inner mailbox payload: a header of magic, version and 16-bit type,
 * then a body specific to that type, then up to 8 tagged ext entries. encode writes the body for
 * each Body subclass and checks that typeOf agrees with the declared type. It then sorts the ext
 * entries and runs decode on its own output, so encode only returns bytes that decode accepts.
 * checkPolicy is separate: it matches a Header against the POLICY row for the payload's type. Each
 * enc/dec helper pair must keep the same field order, because no field tags are written.
 */
package com.telriRen.gov.np.core.nc2

/**
 * The inner mailbox payload: closed binary typing, codecs, and the per-type
 * crypto-section policy table in one module.
 */
object Payloads {
    /**
     * Upper bound on the whole encoded payload in bytes. encode checks it after writing, and
     * decode checks it before reading anything.
     */
    const val MAX = 65535
    /**
     * Largest declared attachment size. Only decAtt checks it; encAtt writes any size, and the
     * re-parse inside encode then rejects an oversized one.
     */
    const val NC2F_MAX_PLAINTEXT = 50_000_000L

    /**
     * The ckind sets below are the values a Header may carry for a type. DM + SELF in POLICY is
     * the union {1, 4}.
     */
    private val DM = setOf(1)
    private val SELF = setOf(4)
    private val G = setOf(2, 3)

    // ---- crypto-section policy table -----------------------------------------

    internal val POLICY: Map<Int, TypePolicy> = mapOf(
        1 to TypePolicy(DM, false, "opt", sendOnly = true),
        2 to TypePolicy(DM, false, "opt"),
        3 to TypePolicy(DM, false, "opt"),
        4 to TypePolicy(DM, false, "opt"),
        5 to TypePolicy(DM, true, "req"),
        16 to TypePolicy(DM, true, "ice"),
        32 to TypePolicy(SELF, true, "req", directed = true),
        33 to TypePolicy(SELF, true, "req"),
        34 to TypePolicy(DM + SELF, true, "req"),
        35 to TypePolicy(SELF, true, "req"),
        36 to TypePolicy(DM + SELF, true, "req"),
        37 to TypePolicy(SELF, true, "req", directed = true),
        38 to TypePolicy(DM + SELF, true, "req"),
        64 to TypePolicy(G, true, "req"),
        65 to TypePolicy(G, true, "req"),
        48 to TypePolicy(SELF, true, "req"),
    )

    /**
     * Gives the 16-byte device id that a directed payload must name as its single target. Hk and
     * AkShare are the only bodies with one, and they map to the only two directed types (32 =
     * 0x0020, 37 = 0x0025). Every other body gives null.
     */
    fun directedFor(b: Body): ByteArray? = when (b) {
        is Body.Hk -> b.forDev
        is Body.AkShare -> b.forDev
        else -> null
    }

    /** Checks the header against the policy of the payload's type. */
    fun checkPolicy(hdr: Header, p: Payload, code: String = "CTL_UNAUTHORISED") {
        // getValue throws on a missing key. Every type that typeOf can return (16 of them) has a
        // row, with keys written in decimal, so 0x0030 appears as 48.
        val pol = POLICY.getValue(p.type)
        if (hdr.ckind !in pol.ckinds) fail(code, "ckind")
        // This is an exact match, not a minimum: types 1 to 4 must have nohist false, and all
        // other types must have it true.
        if (hdr.nohist != pol.nohist) fail(code, "nohist")
        // "req" always needs a silent header. "ice" needs one only for an RtcSignal with op 3, so
        // an op 1 offer with silent false still passes.
        val needSilent = when (pol.silent) {
            "req" -> true
            "ice" -> (p.body as? Body.RtcSignal)?.op == 3
            else -> false
        }
        if (needSilent && !hdr.silent) fail(code, "silent")
        if (pol.directed) {
            // For a directed type, the header must target exactly one device, byte-equal to the
            // body's forDev. Two targets fail even if one of them matches.
            if (hdr.tgt.size != 1 || !hdr.tgt[0].contentEquals(directedFor(p.body))) {
                fail(code, "directed")
            }
        }
    }

    // ---- attachment / location --------------------------------------------------

    private fun encAtt(w: ByteWriter, a: Attachment) {
        // The field order here must match the constructor argument order in decAtt exactly.
        w.str(a.fid, StrKind.ASCII, 64).fixed(a.fk, 32).fixed(a.sha, 32)
            .str(a.mime, StrKind.ASCII, 100).str(a.name, StrKind.NAME, 255)
            .u64(a.size).u32(a.w).u32(a.h).u32(a.durMs)
        // Each optional blob is written as a presence flag followed by the blob only when the flag
        // is set. decAtt reads them the same way.
        w.opt(a.thumb != null)
        a.thumb?.let { w.blob(it, 8 * 1024) }
        w.opt(a.wave != null)
        a.wave?.let { w.blob(it, 512) }
    }

    private fun decAtt(r: ByteReader): Attachment {
        // Kotlin evaluates these arguments left to right, which is the order that makes the reads
        // follow the wire layout.
        val a = Attachment(
            r.str(StrKind.ASCII, 64), r.take(32), r.take(32),
            r.str(StrKind.ASCII, 100), r.str(StrKind.NAME, 255),
            r.u64(), r.u32(), r.u32(), r.u32(),
            if (r.opt()) r.blob(8 * 1024) else null,
            if (r.opt()) r.blob(512) else null,
        )
        // Decode enforces the per-file plaintext bound.
        if (a.size > NC2F_MAX_PLAINTEXT) fail("PAYLOAD_FIELD", "att size")
        return a
    }

    // ---- epochs -------------------------------------------------------------------

    internal fun encHke(w: ByteWriter, e: Epoch, withKey: Boolean) {
        // The key is only written when withKey is set. The reader must pass the same flag, or
        // every later field is misread.
        w.fixed(e.ep, 8).u64(e.dlVer).u32(e.n).u64(e.createdMs)
        if (withKey) w.fixed(e.k, 32)
    }

    /**
     * Without a key, the Epoch gets an empty array instead of null.
     */
    fun decHke(r: ByteReader, withKey: Boolean) = Epoch(
        r.take(8), r.u64(), r.u32(), r.u64(),
        if (withKey) r.take(32) else ByteArray(0),
    )

    internal fun encEpochs(w: ByteWriter, epochs: List<Epoch>, lo: Int, hi: Int) {
        // The epochs are sorted before writing so that decEpochs' ordering check accepts the
        // result whatever order the caller used.
        val list = epochs.sortedWith(Epoch.ORDER)
        // The lower bound is checked here. The upper bound hi is passed to count.
        if (list.size < lo) fail("PAYLOAD_FIELD", "epochs")
        w.count(list.size, hi)
        list.forEach { encHke(w, it, withKey = true) }
    }

    fun decEpochs(r: ByteReader, lo: Int, hi: Int): List<Epoch> {
        val n = r.count(hi)
        // Every decoded epoch carries its key, because Hk bodies always write withKey = true.
        val list = (0 until n).map { decHke(r, withKey = true) }
        // Rejects a list whose sort keys are not strictly ascending, which also means duplicate
        // epochs fail.
        Codec.sortedStrict(list.map { it.sortKey() })
        if (list.size < lo) fail("PAYLOAD_FIELD", "epochs")
        return list
    }

    // ---- rtc ------------------------------------------------------------------------

    private fun encRtc(w: ByteWriter, b: Body.RtcSignal) {
        // media is written without a check here. The re-parse in encode rejects any value other
        // than 1 or 2.
        w.fixed(b.callId, 16).u8(b.op).u8(b.media)
        // Which extra fields follow depends on op. Ops 4 to 6 carry only callId, op and media, and
        // any other op fails.
        when (b.op) {
            // The SDP string is required for ops 1 and 2. A null fails instead of being written as
            // empty.
            1, 2 -> w.str(b.sdp ?: fail("PAYLOAD_FIELD", "rtc sdp"), StrKind.SDP, 16 * 1024)
            3 -> {
                w.str(b.cand ?: fail("PAYLOAD_FIELD", "rtc cand"), StrKind.LINE, 1024)
                // sdpMid and mline are each optional, with their own presence flags. They must
                // stay in this order to match decRtc.
                w.opt(b.sdpMid != null); b.sdpMid?.let { w.str(it, StrKind.ASCII, 64) }
                w.opt(b.mline != null); b.mline?.let { w.u16(it) }
            }
            in intArrayOf(4, 5, 6) -> Unit
            else -> fail("PAYLOAD_FIELD", "rtc op")
        }
    }

    private fun decRtc(r: ByteReader): Body.RtcSignal {
        val callId = r.take(16)
        val op = r.u8()
        val media = r.u8()
        // media is checked before the op dispatch, so a bad media value fails even for an
        // otherwise well-formed signal.
        if (media != 1 && media != 2) fail("PAYLOAD_FIELD", "rtc media")
        return when (op) {
            1, 2 -> Body.RtcSignal(callId, op, media, sdp = r.str(StrKind.SDP, 16 * 1024))
            3 -> Body.RtcSignal(
                callId, op, media, cand = r.str(StrKind.LINE, 1024),
                sdpMid = if (r.opt()) r.str(StrKind.ASCII, 64) else null,
                mline = if (r.opt()) r.u16() else null,
            )
            in intArrayOf(4, 5, 6) -> Body.RtcSignal(callId, op, media)
            else -> fail("PAYLOAD_FIELD", "rtc op")
        }
    }

    // ---- inner-payload ext ----------------------------------------------------------

    private fun encExt(e: Ext): ByteArray = when (e) {
        is Ext.ResentOf -> ByteWriter().fixed(e.mid, 16).u64(e.dseq).done()
        is Ext.Skipped -> ByteWriter().count(e.dseqs.size, 64)
            .also { w -> e.dseqs.forEach { w.u64(it) } }.done()
        is Ext.Unknown -> e.value // re-emit verbatim
    }

    /**
     * Decodes a known ext tag from its exact recorded bytes; unknown tags are
     * kept verbatim. Any decoding error is reported as a PAYLOAD_FIELD failure.
     */
    fun decodeKnownExt(tag: Int, blob: ByteArray): Ext = try {
        val r = ByteReader(blob)
        val ext = when (tag) {
            // Tag 1 is a 16-byte mid followed by a u64, the same layout encExt writes for
            // ResentOf.
            1 -> Ext.ResentOf(r.take(16), r.u64())
            2 -> {
                val n = r.count(64)
                val list = (0 until n).map { r.u64() }
                // The dseqs must be strictly ascending, and the check compares their encoded
                // bytes.
                Codec.sortedStrict(list.map { Codec.u64(it) })
                // The list must be non-empty and start at 1 or more; with strict ascent this makes
                // every entry at least 1. For example [0, 3] fails, and [2, 3] passes.
                if (list.isEmpty() || list[0] < 1) fail("PAYLOAD_FIELD")
                Ext.Skipped(list)
            }
            else -> return Ext.Unknown(tag, blob)
        }
        // Requires the blob to be used up exactly, as the doc comment says; trailing bytes inside
        // a known ext fail.
        r.done()
        ext
    } catch (e: Nc2Exception) {
        // Any Nc2Exception, including the bare failure at the dseq check, is reported again as
        // PAYLOAD_FIELD with the tag in the message.
        fail("PAYLOAD_FIELD", "ext $tag")
    }

    // ---- encode ---------------------------------------------------------------------

    fun typeOf(b: Body): Int = when (b) {
        is Body.Text -> 0x0001
        is Body.React -> 0x0002
        is Body.Edit -> 0x0003
        is Body.Delete -> 0x0004
        is Body.Receipt -> 0x0005
        is Body.RtcSignal -> 0x0010
        is Body.AppData -> 0x0030
        is Body.Skd -> 0x0040
        is Body.SkdReq -> 0x0041
        is Body.Hk -> 0x0020
        is Body.HkReq -> 0x0021
        is Body.ResendReq -> 0x0022
        is Body.RemoveReq -> 0x0023
        is Body.DlHead -> 0x0024
        is Body.AkShare -> 0x0025
        is Body.DlVeto -> 0x0026
    }

    /** Strict encode: enforces every bound and re-parses the result. */
    fun encode(p: Payload): ByteArray {
        // The header is the magic, then version 1, then the type that the caller declared. decode
        // reads the same three through r.magic and r.u16.
        val w = ByteWriter().raw("NC2PL".toByteArray()).u8(1).u16(p.type)
        when (val b = p.body) {
            is Body.Text -> {
                if (p.type != 0x0001) fail("PAYLOAD_TYPE")
                w.str(b.text, StrKind.TEXT, 16000)
                w.opt(b.reply != null); b.reply?.let { w.fixed(it, 16) }
                // The count uses the size of the sorted list, which equals the original size.
                // Duplicate mentions get through here but fail the strict ordering check during
                // the re-parse.
                w.count(b.mentions.sortedWith { x, y -> strOrder(x, y) }.size, 32)
                // mentions in bytewise canonical order
                b.mentions.sortedWith { x, y -> strOrder(x, y) }.forEach { w.str(it, StrKind.UID, 64) }
                // Up to 10 attachments are written in the caller's order. Unlike mentions,
                // attachments are not sorted.
                w.count(b.atts.size, 10); b.atts.forEach { encAtt(w, it) }
                w.opt(b.loc != null)
                // The location is written without range checks. Latitude and longitude bounds are
                // enforced only by the decode call at the end.
                b.loc?.let { w.i32(it.latE7).i32(it.lonE7).u32(it.accM).u64(it.ts) }
            }
            is Body.React -> w.fixed(b.ref, 16).str(b.emoji, StrKind.EMOJI, 32).u8(b.op)
            is Body.Edit -> w.fixed(b.ref, 16).str(b.text, StrKind.TEXT, 16000)
            is Body.Delete -> w.fixed(b.ref, 16)
            is Body.Receipt -> w.u8(b.kind).count(b.mids.sortedWith(Codec.BYTES_ORDER).size, 200)
                .also { ww -> b.mids.sortedWith(Codec.BYTES_ORDER).forEach { ww.fixed(it, 16) } }
            is Body.RtcSignal -> encRtc(w, b)
            is Body.Skd -> w.str(b.gid, StrKind.UID, 64).fixed(b.skid, 8)
                .u64(b.rv).u32(b.i).fixed(b.ck, 32)
            is Body.SkdReq -> w.str(b.gid, StrKind.UID, 64).fixed(b.skid, 8)
            is Body.AppData -> w.str(b.kind, StrKind.ASCII, 32).blob(b.data, 4096)
            is Body.Hk -> w.fixed(b.forDev, 16).also { encEpochs(it, b.epochs, 1, 64) }
            is Body.HkReq -> w.count(b.eps.sortedWith(Codec.BYTES_ORDER).size, 64)
                .also { ww -> b.eps.sortedWith(Codec.BYTES_ORDER).forEach { ww.fixed(it, 8) } }
            is Body.ResendReq -> {
                // The mids are sorted bytewise so the re-parse's strict ordering check passes.
                // Duplicate mids still fail there.
                w.count(b.mids.sortedWith(Codec.BYTES_ORDER).size, 200)
                b.mids.sortedWith(Codec.BYTES_ORDER).forEach { w.fixed(it, 16) }
                // A range is written only when both ends are set. If only one end is set, the
                // range is silently left out.
                val hasRange = b.dseqFrom != null && b.dseqTo != null
                w.opt(hasRange)
                if (hasRange) {
                    // from must be between 1 and to, and the range can span at most 1000 values.
                    // For example, 5..1004 passes (difference 999), while 5..1005 and 0..10 fail.
                    if (b.dseqFrom!! !in 1..b.dseqTo!! || b.dseqTo - b.dseqFrom >= 1000) {
                        fail("PAYLOAD_FIELD", "dseq range")
                    }
                    w.u64(b.dseqFrom).u64(b.dseqTo)
                }
                // At least one of mids or a range must be present. This check runs after writing,
                // but it fails before anything is returned.
                if (b.mids.isEmpty() && !hasRange) fail("PAYLOAD_FIELD", "empty resend-req")
            }
            is Body.RemoveReq -> w.fixed(b.device, 16)
            is Body.DlHead -> w.str(b.user, StrKind.UID, 64).u64(b.ver).fixed(b.hash, 32)
            is Body.AkShare -> w.fixed(b.forDev, 16).u64(b.dlVer).fixed(b.akSeed, 32)
            is Body.DlVeto -> w.str(b.user, StrKind.UID, 64).u64(b.ver).fixed(b.hash, 32)
                .u8(b.who).fixed(b.dev, 16).fixed(b.sig, 64)
        }
        // This catches a Payload whose type does not match its body. Only Text checked this
        // earlier, at the start of its branch.
        if (typeOf(p.body) != p.type) fail("PAYLOAD_TYPE")
        // Inner-payload ext: ascending by tag, then by encoded bytes.
        val extEntries = p.ext
            .map { e -> e.tag to encExt(e) }
            .sortedWith { x, y -> if (x.first != y.first) x.first - y.first else Codec.cmp(x.second, y.second) }
        // Ext entries with the same tag are ordered by their bytes here. decode needs strictly
        // ascending tags, so a repeated tag fails in the re-parse.
        w.count(extEntries.size, 8)
        extEntries.forEach { (t, b) -> w.u16(t).blob(b, 1024) }
        val out = w.done()
        // The size is checked on the finished bytes, including the header and ext entries.
        if (out.size > MAX) fail("PAYLOAD_TOO_LARGE")
        // The result of this decode is discarded; only its failures matter. It applies every check
        // that the encode branches skip, such as React op, Receipt kind, RTC media and location
        // range.
        decode(out) // every encode re-parses through the full validator
        return out
    }

    // ---- decode (STRICT: every structural bound) --------------------------------------

    /** Orders strings by their UTF-8 bytes. */
    internal fun strOrder(a: String, b: String) = Codec.cmp(a.toByteArray(), b.toByteArray())

    fun decode(bts: ByteArray): Payload {
        // Oversized input is rejected before any parsing.
        if (bts.size > MAX) fail("PAYLOAD_TOO_LARGE")
        val r = ByteReader(bts)
        r.magic("NC2PL", 1)
        val type = r.u16()
        val body: Body = when (type) {
            0x0001 -> {
                val text = r.str(StrKind.TEXT, 16000)
                val reply = if (r.opt()) r.take(16) else null
                // The count is read first and bounded at 32, then each mention is read.
                val mentions = (0 until r.count(32)).map { r.str(StrKind.UID, 64) }
                // Mentions must be strictly ascending by UTF-8 bytes, which is the same order
                // encode builds with strOrder.
                Codec.sortedStrict(mentions.map { it.toByteArray() })
                val atts = (0 until r.count(10)).map { decAtt(r) }
                // The location is read as latE7, lonE7, accM, ts. Only the first two are
                // range-checked; accuracy and timestamp accept any value.
                val loc = if (r.opt()) Location(r.i32(), r.i32(), r.u32(), r.u64())
                    .also {
                        // Location validator
                        if (it.latE7 !in -900_000_000..900_000_000 ||
                            it.lonE7 !in -1_800_000_000..1_800_000_000
                        ) fail("PAYLOAD_FIELD", "loc")
                    } else null
                Body.Text(text, reply, mentions, atts, loc)
            }
            // React op must be 1 or 2.
            0x0002 -> Body.React(r.take(16), r.str(StrKind.EMOJI, 32), r.u8())
                .also { if (it.op != 1 && it.op != 2) fail("PAYLOAD_FIELD") }
            0x0003 -> Body.Edit(r.take(16), r.str(StrKind.TEXT, 16000))
            0x0004 -> Body.Delete(r.take(16))
            0x0005 -> {
                val kind = r.u8()
                val mids = (0 until r.count(200)).map { r.take(16) }
                Codec.sortedStrict(mids)
                // kind must be 1 or 2, and at least one mid is required. Because && binds tighter
                // than ||, each of these conditions fails on its own.
                if (kind != 1 && kind != 2 || mids.isEmpty()) fail("PAYLOAD_FIELD")
                Body.Receipt(kind, mids)
            }
            0x0010 -> decRtc(r)
            0x0030 -> Body.AppData(r.str(StrKind.ASCII, 32), r.blob(4096))
            0x0040 -> Body.Skd(r.str(StrKind.UID, 64), r.take(8), r.u64(), r.u32(), r.take(32))
            0x0041 -> Body.SkdReq(r.str(StrKind.UID, 64), r.take(8))
            // A single Hk must carry between 1 and 64 epochs.
            0x0020 -> Body.Hk(r.take(16), decEpochs(r, 1, 64))
            0x0021 -> {
                // Each requested ep is 8 bytes. The list must be strictly ascending, and it may be
                // empty.
                val eps = (0 until r.count(64)).map { r.take(8) }
                Codec.sortedStrict(eps); Body.HkReq(eps)
            }
            0x0022 -> {
                val mids = (0 until r.count(200)).map { r.take(16) }
                Codec.sortedStrict(mids)
                val hasRange = r.opt()
                var from: Long? = null
                var to: Long? = null
                if (hasRange) {
                    from = r.u64(); to = r.u64()
                    // These are the same range rules encode applies. The range is optional, but
                    // mids and the range cannot both be absent.
                    if (from !in 1..to || to - from >= 1000) fail("PAYLOAD_FIELD", "dseq range")
                }
                if (mids.isEmpty() && from == null) fail("PAYLOAD_FIELD", "empty resend-req")
                Body.ResendReq(mids, from, to)
            }
            0x0023 -> Body.RemoveReq(r.take(16))
            0x0024 -> Body.DlHead(r.str(StrKind.UID, 64), r.u64(), r.take(32))
            0x0025 -> Body.AkShare(r.take(16), r.u64(), r.take(32))
            // The fields are read as user, ver, hash, who, dev, sig, matching the encode branch
            // for DlVeto.
            0x0026 -> Body.DlVeto(r.str(StrKind.UID, 64), r.u64(), r.take(32), r.u8(), r.take(16), r.take(64))
                // who must be 1 or 2; who == 2 requires an all-zero dev
                .also {
                    // who 1 accepts any dev. who 2 fails unless dev is all zero bytes, and any
                    // other who fails.
                    if (it.who != 1 && it.who != 2 || it.who == 2 && !Prim.isZero(it.dev)) {
                        fail("PAYLOAD_FIELD", "veto who")
                    }
                }
            else -> fail("PAYLOAD_TYPE")
        }

        // inner-payload ext: tags strictly ascending
        val goodEntries = (0 until r.count(8)).map { r.u16() to r.blob(1024) }
        // The tags must be strictly ascending, so the same tag may not appear twice.
        Codec.sortedStrict(goodEntries.map { Codec.u16(it.first) })
        // The outer reader must be used up exactly before any ext blob is parsed.
        r.done()
        // The ext blobs are parsed after the outer structure checks, and each one is decoded from
        // its own bytes through decodeKnownExt.
        val ext = goodEntries.map { (tag, blob) -> decodeKnownExt(tag, blob) }

        return Payload(type, body, ext)
    }
}
