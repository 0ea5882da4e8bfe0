/*
 * Encodes, decodes and verifies signed device lists, and turns each accepted list into a DLState
 * that records its events. Decoding a list checks structure and internal rules such as flags,
 * keys, device ids and approver limits. verifyDl unwraps the SignedDL envelope and decodes the
 * inner list. It then checks the list against the prior state through a genesis, reset or normal
 * branch. The normal branch runs applyNormal and then classifyChange, and both add to one shared
 * events set before finish enforces any delay. Because encode re-decodes its own output, signDl
 * only signs lists that pass decode.
 */
package com.telriRen.gov.np.core.nc2

/**
 * Device List codec and verification. The DL bytes are signed twice: `sig_ak`
 * over "NC2/devlist" || DL-bytes and `sig_by` over "NC2/devlist-by" ||
 * dlHash(DL-bytes). Both signatures are kept alongside the bytes inside `SignedDL`.
 */
object DL {

    /**
     * 24 hours, or 86,400,000 ms. It is the hold after a reset intent and the wait that finish
     * enforces for lists with flag 4.
     */
    const val DELAY_MS: Long = 24L * 60L * 60L * 1000L
    /**
     * 5 minutes, or 300,000 ms. verifyDl rejects a list whose ts is later than nowMs plus this
     * value.
     */
    const val FUTURE_SKEW_MS: Long = 5L * 60L * 1000L
    /**
     * Each device's added time must be a whole multiple of this value. For example, 7,200,000
     * passes and 7,200,001 fails with DL_ADDED.
     */
    private const val HOUR_MS: Long = 60L * 60L * 1000L

    /**
     * The hash is the message body for sig_by and cosignatures. It is stored in DLState, and the
     * next version's prev field must equal it.
     */
    fun dlHash(dlBytes: ByteArray): ByteArray = Prim.H(Codec.cat(Prim.L("NC2/dlhash"), dlBytes))

    /**
     * Binds the user, the new version, the prev hash and the new AK public key. applyNormal
     * verifies rot.sig over this message with the old AK or the recovery signing key.
     */
    fun akrotMsg(user: String, ver: Long, prev: ByteArray, akNew: ByteArray): ByteArray =
        Codec.cat(Prim.L("NC2/akrot"), Codec.encUid(user), Codec.u64(ver), prev, akNew)

    // ── DL encoding ──────────────────────────────────────────────────────────

    @Suppress("CyclomaticComplexMethod")
    fun encodeUnchecked(dl: DeviceList): ByteArray = ByteWriter().raw("NC2DL".toByteArray(Charsets.UTF_8)).u8(1)
        .str(dl.userId, StrKind.UID, 64).u64(dl.ver).fixed(dl.prev, 32).fixed(dl.akPub, 32)
        .u64(dl.ts).u16(dl.flags).fixed(dl.by, 16).opt(dl.rc != null).also { w ->
            dl.rc?.let { w.fixed(it.sigPub, 32).fixed(it.boxPub, 32) }
        }.opt(dl.akrot != null).also { w ->
            dl.akrot?.let { w.fixed(it.akPrev, 32).u8(it.auth).fixed(it.sig, 64) }
        }.opt(dl.reset != null).also { w ->
            dl.reset?.let { w.u64(it.intentTs).fixed(it.resetId, 16) }
        }.count(dl.devices.size, 16).also { w ->
            for (d in dl.devices) w.fixed(d.id, 16).fixed(d.dskPub, 32).u8(d.platform).u8(d.role).u64(d.added).u64(d.hf)
        }.done()

    /**
     * Decodes the bytes it has just produced and discards the result, so a list that breaks any
     * decode rule throws here rather than being signed.
     */
    fun encode(dl: DeviceList): ByteArray = encodeUnchecked(dl).also { decode(it) }

    @Suppress("CyclomaticComplexMethod", "LongMethod", "ThrowsCount")
    fun decode(b: ByteArray): DeviceList {
        // The 4096-byte cap matches the blob limit used for dlBytes in encodeSdl and decodeSdl.
        if (b.size > 4096) fail("ENC_LEN", "dl")
        val r = ByteReader(b)
        r.magic("NC2DL", 1)
        val userId = r.str(StrKind.UID, 64)
        val ver = r.u64()
        val prev = r.take(32)
        val akPub = r.take(32)
        val ts = r.u64()
        val flags = r.u16()
        val by = r.take(16)
        // The optional sections come in the fixed order rc, akrot, reset, each as a presence flag
        // followed by fixed fields. This order must match encodeUnchecked.
        val rc = if (r.opt()) RcKeys(r.take(32), r.take(32)) else null
        val akrot = if (r.opt()) AkRot(r.take(32), r.u8(), r.take(64)) else null
        val reset = if (r.opt()) ResetField(r.u64(), r.take(16)) else null
        val n = r.count(16)
        val devices = (0 until n).map { DLDevice(r.take(16), r.take(32), r.u8(), r.u8(), r.u64(), r.u64()) }
        r.done()
        if (ver < 1) fail("DL_VER")
        // Only the low three bits are allowed: 1 means reset, 2 tombstone and 4 delayed, as the
        // verification code reads them. For example, flags 8 fails here.
        if (flags and 7.inv() != 0) fail("DL_FLAGS")
        val resetFlag = flags and 1 != 0
        // Reset cannot be combined with the other bits. Flags 1 passes, but flags 3 or 5 fails.
        if (resetFlag && flags and 6 != 0) fail("DL_FLAGS")
        if (resetFlag != (reset != null)) fail("DL_RESET")
        if (akrot != null && akrot.auth != 1 && akrot.auth != 2) fail("DL_AKROT")
        // prev is all zeros exactly when ver is 1, so only a first version lacks a predecessor
        // hash.
        if ((ver == 1L) != Prim.isZero(prev)) fail("DL_PREV")
        if (!Prim.edPointOk(akPub)) fail("DL_POINT", "ak")
        if (rc != null) {
            if (!Prim.edPointOk(rc.sigPub) || !Prim.x25519PubOk(rc.boxPub)) {
                fail("DL_POINT", "rc")
            }
        }
        // Device ids must be in strict order, which also rules out duplicate ids.
        Codec.sortedStrict(devices.map { it.id })
        val tombstone = flags and 2 != 0
        // A tombstone list must have no devices, and any other list needs at least one.
        if (tombstone) {
            if (devices.isNotEmpty()) fail("DL_TOMBSTONE")
        } else if (devices.isEmpty()) fail("DL_COUNT")
        for (d in devices) {
            if (!Prim.edPointOk(d.dskPub)) fail("DL_POINT", "dsk")
            // Each id must be derived from the device's own dskPub, so an id cannot be paired with
            // an unrelated key.
            if (!Statements.deviceId(d.dskPub).contentEquals(d.id)) fail("DL_DEVID")
            if (d.platform !in 1..4 || d.role and 1.inv() != 0) fail("DL_DEVICE")
            if (d.added % HOUR_MS != 0L) fail("DL_ADDED")
        }
        val approvers = devices.filter { it.approver }
        if (approvers.size > 2) fail("DL_APPROVERS")
        // Platform 4 may never approve; platform 3 may not approve while a phone is listed.
        if (approvers.any { it.platform == 4 } ||
            (devices.any { Plat.isPhone(it.platform) } && approvers.any { it.platform == 3 })
        ) {
            fail("DL_WEB_APPROVER")
        }
        // The signer named in by must be a listed device, except in a tombstone, which lists none.
        if (!tombstone && devices.none { it.id.contentEquals(by) }) fail("DL_BY")
        return DeviceList(userId, ver, prev, akPub, ts, flags, by, rc, akrot, reset, devices)
    }

    // ── SignedDL ─────────────────────────────────────────────────────────────

    fun encodeSdl(s: SignedDL): ByteArray {
        // The envelope holds the magic and version 1, the list bytes, sig_ak, sig_by, an optional
        // cosignature and leave statements.
        val w = ByteWriter().raw("NC2SD".toByteArray(Charsets.UTF_8)).u8(1)
            .blob(s.dlBytes, 4096).fixed(s.sigAk, 64).fixed(s.sigBy, 64)
            .opt(s.cosig != null)
        s.cosig?.let { w.u8(it.who).fixed(it.dev, 16).fixed(it.sig, 64) }
        // Leaves are sorted by device id before writing, so decodeSdl's strict-order check passes
        // whatever order the caller used, unless two leaves share an id.
        val leaves = s.leaves.sortedWith(Comparator { a, b -> Codec.cmp(a.dev, b.dev) })
        return w.count(leaves.size, 16).also { w2 -> for (l in leaves) w2.fixed(l.dev, 16).u64(l.ts).fixed(l.sig, 64) }
            .done()
    }

    @Suppress("ThrowsCount")
    fun decodeSdl(b: ByteArray): SignedDL {
        val r = ByteReader(b)
        r.magic("NC2SD", 1)
        val dlBytes = r.blob(4096)
        val sigAk = r.take(64)
        val sigBy = r.take(64)
        val cosig: SignedDL.Cosig? = if (r.opt()) {
            val who = r.u8()
            val dev = r.take(16)
            val sig = r.take(64)
            // who must be 1 or 2, and who 2 also needs an all-zero dev. Because && binds tighter
            // than ||, who 2 with a nonzero dev fails.
            if (who != 1 && who != 2 || who == 2 && !Prim.isZero(dev)) fail("DL_COSIG")
            SignedDL.Cosig(who, dev, sig)
        } else {
            null
        }
        val n = r.count(16)
        val leaves = (0 until n).map { SignedDL.Leave(r.take(16), r.u64(), r.take(64)) }
        r.done()
        // The inner list bytes are not decoded here; verifyDl decodes them separately.
        Codec.sortedStrict(leaves.map { it.dev })
        return SignedDL(dlBytes, sigAk, sigBy, cosig, leaves)
    }

    /**
     * Encodes [dl], signs it with [akSeed] (sig_ak) and [bySeed] (sig_by) and
     * returns the encoded SignedDL. With [cosignSeed] a cosignature is added:
     * [cosignWho] 1 names the cosigning device by its id, otherwise the device
     * field is all zeros.
     */
    fun signDl(
        dl: DeviceList,
        akSeed: ByteArray,
        bySeed: ByteArray,
        cosignSeed: ByteArray? = null,
        cosignWho: Int = 1,
        leaves: List<SignedDL.Leave> = emptyList(),
    ): ByteArray {
        val dlBytes = encode(dl)
        val h = dlHash(dlBytes)
        // A cosignature covers the list hash under its own label. verifyDl accepts one only for
        // sensitive changes in a normal update.
        val cosig = cosignSeed?.let { seed ->
            val dev = if (cosignWho == 1) Statements.deviceId(Prim.edPub(seed)) else ByteArray(16)
            SignedDL.Cosig(cosignWho, dev, Prim.sign(seed, Codec.cat(Prim.L("NC2/devlist-co"), h)))
        }
        // sig_ak signs the full list bytes, while sig_by signs only the hash.
        val sigAk = Prim.sign(akSeed, Codec.cat(Prim.L("NC2/devlist"), dlBytes))
        val sigBy = Prim.sign(bySeed, Codec.cat(Prim.L("NC2/devlist-by"), h))
        return encodeSdl(SignedDL(dlBytes, sigAk, sigBy, cosig, leaves))
    }

    // ── verification ─────────────────────────────────────────────────────────

    /** Which sensitive changes a proposed DL makes. */
    fun isSensitive(p: DeviceList, dl: DeviceList, consentedLeave: Set<String>): List<String> {
        val pa = p.approvers()
        val da = dl.approvers()
        val removed = pa - da
        val added = da - pa
        val bHex = hex(dl.by)
        // A removed approver counts as consented if it is the signer named in by or has a verified
        // leave statement.
        val consentedExtra = removed.filter { it == bHex || it in consentedLeave }.toSet()
        val out = mutableListOf<String>()
        // Example: previous approvers are {A,B}, the new ones are {A}, and by is A. Then removed
        // is {B}, which is unconsented unless B left, so the result includes approver_removal.
        if ((removed - consentedExtra).isNotEmpty()) out += "approver_removal"
        if (added.isNotEmpty()) out += "approver_addition"
        // An AK rotation is not sensitive only when it comes with removals that are all consented
        // and no additions. For example, a rotation with nothing removed is sensitive.
        if (dl.akrot != null && (removed.isEmpty() || removed != consentedExtra || added.isNotEmpty())) {
            out += "akrot"
        }
        if (!rcEq(dl.rc, p.rc)) out += "rc_change"
        if (dl.flags and 2 != 0) out += "tombstone"
        return out
    }

    private fun rcEq(a: RcKeys?, b: RcKeys?): Boolean = if (a == null) b == null else a.sameAs(b)

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    fun verifyDl(
        sdlBytes: ByteArray,
        prev: DLState?,
        nowMs: Long,
        expectedUser: String? = null,
        firstSeenMs: Long? = null,
    ): DLState {
        val sdl = decodeSdl(sdlBytes)
        val dl = decode(sdl.dlBytes)
        val h = dlHash(sdl.dlBytes)
        if (expectedUser != null && dl.userId != expectedUser) fail("DL_USER")
        // The list's ts may lead nowMs by at most FUTURE_SKEW_MS.
        if (dl.ts > nowMs + FUTURE_SKEW_MS) fail("DL_TS_FUTURE")
        // sig_ak is checked against the AK inside the new list itself. Linking that key to the
        // previous state happens later, in the reset branch or in applyNormal.
        if (!Prim.verify(dl.akPub, Codec.cat(Prim.L("NC2/devlist"), sdl.dlBytes), sdl.sigAk)) {
            fail("DL_SIG_AK")
        }
        // A sorted set removes duplicate events, and the returned list comes out in lexical order.
        val events = sortedSetOf<String>()

        if (prev == null) {
            // A first list must be version 1 and plain: zero flags, no akrot or reset, no
            // cosignature and no leaves.
            if (dl.ver != 1L || dl.flags != 0 || dl.akrot != null || dl.reset != null || sdl.cosig != null ||
                sdl.leaves.isNotEmpty()
            ) {
                fail("DL_GENESIS")
            }
            if (!dl.approvers().contains(hex(dl.by))) fail("DL_BY")
            // With no previous state, sig_by is verified against a device in the new list itself.
            checkBy(dl, h, sdl, dl)
            events += "GENESIS"
            return finish(dl, sdl, h, events, nowMs, firstSeenMs, sdlBytes)
        }
        val p = prev.dl
        if (dl.userId != p.userId) fail("DL_USER")
        if (dl.ver != p.ver + 1L) fail("DL_VER")
        // The prev field must equal the stored hash of the previous list bytes.
        if (!Prim.ctEq(dl.prev, prev.hash)) fail("DL_PREV")
        if (dl.ts < p.ts) fail("DL_TS")
        for (d in dl.devices) {
            // A newly listed device's added time must lie between the previous ts floored to the
            // hour and the new ts. For example, a previous ts of 10:30 allows added times from
            // 10:00 up to dl.ts.
            if (p.dev(d.id) == null && (Prim.floorHour(p.ts) > d.added || d.added > dl.ts)) {
                fail("DL_ADDED")
            }
        }
        val consentedLeave = mutableSetOf<String>()
        // Each leave must be signed with the leaving device's key from the previous list, and that
        // device must be absent now. Leaves that pass feed consentedLeave for isSensitive.
        for (l in sdl.leaves) {
            val pd = p.dev(l.dev)
            if (pd == null || !Prim.verify(pd.dskPub, Statements.leaveMsg(p.userId, l.dev, l.ts), l.sig)) {
                fail("DL_LEAVE_SIG")
            }
            if (dl.dev(l.dev) != null) fail("DL_LEAVE_PRESENT")
            consentedLeave.add(hex(l.dev))
        }

        // A reset replaces the AK and the whole device set. It is signed by a new approver and is
        // accepted only after the hold.
        val resetStart = dl.flags and 1 != 0
        when {
            resetStart -> {
                if (dl.akrot != null || sdl.cosig != null) fail("DL_RESET")
                if (Prim.ctEq(dl.akPub, p.akPub)) fail("DL_RESET")
                if (dl.ids().intersect(p.ids()).isNotEmpty()) fail("DL_RESET_OLD_DEVICE")
                if (!dl.approvers().contains(hex(dl.by))) fail("DL_BY")
                // For example, with intentTs T the new ts must be at least T + 86,400,000.
                if (dl.ts < dl.reset!!.intentTs + DELAY_MS) fail("DL_RESET_HOLD")
                checkBy(dl, h, sdl, dl)
                events += "RESET"
            }
            // After a tombstone, only a reset can follow.
            p.flags and 2 != 0 -> fail("DL_TOMBSTONE")
            else -> applyNormal(p, dl, sdl, h, events, consentedLeave)
        }
        return finish(dl, sdl, h, events, nowMs, firstSeenMs, sdlBytes)
    }

    @Suppress("CyclomaticComplexMethod", "LongMethod", "ThrowsCount")
    private fun applyNormal(
        p: DeviceList,
        dl: DeviceList,
        sdl: SignedDL,
        h: ByteArray,
        events: MutableSet<String>,
        consentedLeave: Set<String>,
    ) {
        val bHex = hex(dl.by)
        // Recovery means the AK rotation was authorised by the recovery key, shown by auth 2.
        val recovery = dl.akrot?.auth == 2
        if (!Prim.ctEq(dl.akPub, p.akPub)) {
            val rot = dl.akrot ?: fail("DL_AKCHANGE")
            if (!Prim.ctEq(rot.akPrev, p.akPub)) fail("DL_AKROT")
            // auth 1 uses the old AK. Otherwise the previous rc signing key is used, and if it is
            // null the check fails.
            val author = if (rot.auth == 1) p.akPub else p.rc?.sigPub
            if (author == null || !Prim.verify(author, akrotMsg(dl.userId, dl.ver, dl.prev, dl.akPub), rot.sig)) {
                fail("DL_AKROT_SIG")
            }
            events += if (recovery) "AKROT_RECOVERY" else "AKROT"
        } else if (dl.akrot != null) {
            fail("DL_AKROT")
        }

        val pa = p.approvers()
        val da = dl.approvers()
        // In recovery, the new approvers must share none with the old ones, and sig_by is checked
        // against the new list. Cosignatures and the delay flag are refused, and classifyChange is
        // skipped.
        if (recovery) {
            if (sdl.cosig != null) fail("DL_COSIG")
            if (dl.flags and 4 != 0) fail("DL_FLAGS")
            if (!da.contains(bHex)) fail("DL_BY")
            if (da.intersect(pa).isNotEmpty()) fail("DL_RECOVERY_APPROVERS")
            checkBy(dl, h, sdl, dl)
        } else {
            // In a normal update, by must be a previous approver, and sig_by is checked with that
            // device's previous key.
            if (!pa.contains(bHex)) fail("DL_BY")
            checkBy(dl, h, sdl, p)
        }

        // Devices may be added; an existing device id keeps its immutable
        // fields (added / platform / hf).
        for (d in dl.devices) {
            val pd = p.dev(d.id)
            if (pd != null) {
                if (pd.platform != d.platform || pd.added != d.added || pd.hf != d.hf) {
                    fail("DL_DEVICE_MUTATED")
                }
            } else {
                events += "DEVICE_ADDED:${Codec.b64uEnc(d.id)}"
            }
        }
        // Removed ids come from a difference of hex sets and are unhexed before base64url
        // encoding.
        for (k in p.ids() - dl.ids()) events += "DEVICE_REMOVED:${Codec.b64uEnc(unhex(k))}"
        if (dl.flags and 2 != 0) events += "TOMBSTONE"

        val removedA = pa - da
        // Removing any approver needs an AK rotation, unless the new list is a tombstone.
        if (removedA.isNotEmpty() && dl.akrot == null && dl.flags and 2 == 0) fail("DL_NEEDS_AKROT")
        if (removedA.isNotEmpty()) events += "APPROVER_REMOVED"
        if ((da - pa).isNotEmpty()) events += "APPROVER_ADDED"
        when {
            p.rc == null && dl.rc != null -> events += "RC_SET"
            p.rc != null && dl.rc == null -> events += "RC_REMOVED"
            !rcEq(p.rc, dl.rc) -> events += "RC_CHANGED"
        }

        if (!recovery) classifyChange(p, dl, sdl, h, events, consentedLeave)
    }

    @Suppress("LongParameterList")
    private fun classifyChange(
        p: DeviceList,
        dl: DeviceList,
        sdl: SignedDL,
        h: ByteArray,
        events: MutableSet<String>,
        consentedLeave: Set<String>,
    ) {
        val pa = p.approvers()
        val sens = isSensitive(p, dl, consentedLeave)
        // multi is true when another authority exists besides the signer, either another previous
        // approver or a recovery key.
        val multi = (pa - hex(dl.by)).isNotEmpty() || p.rc != null
        when {
            // A who 1 cosigner must be a previous approver other than the signer, and a who 2
            // cosigner needs a previous recovery key. Any other case fails.
            sens.isNotEmpty() && sdl.cosig != null -> {
                val ok = when {
                    sdl.cosig.who == 1 && hex(sdl.cosig.dev) in (pa - hex(dl.by)) -> {
                        Prim.verify(p.dev(sdl.cosig.dev)!!.dskPub, Codec.cat(Prim.L("NC2/devlist-co"), h), sdl.cosig.sig)
                    }
                    sdl.cosig.who == 2 && p.rc != null -> {
                        Prim.verify(p.rc.sigPub, Codec.cat(Prim.L("NC2/devlist-co"), h), sdl.cosig.sig)
                    }
                    else -> false
                }
                if (!ok) fail("DL_COSIG")
                if (dl.flags and 4 != 0) fail("DL_FLAGS")
                events += "COSIGNED"
            }
            // With other authorities and no cosignature, a sensitive change must set flag 4, and
            // finish then enforces the 24-hour wait.
            sens.isNotEmpty() && multi -> {
                if (dl.flags and 4 == 0) fail("DL_SENSITIVE")
                events += "DELAYED"
            }
            // With no other authority, the signer may apply a sensitive change immediately,
            // without flag 4.
            sens.isNotEmpty() -> {
                if (dl.flags and 4 != 0) fail("DL_FLAGS")
                events += "SINGLE_AUTHORITY"
            }
            else -> {
                // A change that is not sensitive may carry neither a cosignature nor the delay
                // flag.
                if (sdl.cosig != null) fail("DL_COSIG")
                if (dl.flags and 4 != 0) fail("DL_FLAGS")
            }
        }
    }

    private fun checkBy(dl: DeviceList, h: ByteArray, sdl: SignedDL, signers: DeviceList) {
        // The caller picks which list supplies the signer's key: the new list for genesis, reset
        // and recovery, and the previous list otherwise.
        val d = signers.dev(dl.by)
        if (d == null || !Prim.verify(d.dskPub, Codec.cat(Prim.L("NC2/devlist-by"), h), sdl.sigBy)) fail("DL_SIG_BY")
    }

    @Suppress("LongParameterList")
    private fun finish(
        dl: DeviceList,
        sdl: SignedDL,
        h: ByteArray,
        events: MutableSet<String>,
        nowMs: Long,
        firstSeenMs: Long?,
        sdlBytes: ByteArray,
    ): DLState {
        // A delayed list is accepted only once nowMs reaches max(ts, firstSeen) + DELAY_MS. For
        // example, ts 0 and firstSeen 3,600,000 need nowMs of at least 90,000,000. A null
        // firstSeen uses nowMs, which always fails here.
        if (dl.flags and 4 != 0) {
            val fs = firstSeenMs ?: nowMs
            if (nowMs < maxOf(dl.ts, fs) + DELAY_MS) fail("DL_DELAY_PENDING")
        }
        // The state keeps the decoded list, its bytes and hash, the events and the full envelope.
        // The hash becomes the next version's expected prev.
        return DLState(dl, sdl.dlBytes, h, events.toList(), sdlBytes)
    }

    /**
     * Verifies a standalone rollback veto against the previous state: the veto
     * must name the next version of the same user and be signed by a current
     * approver device (who=1) or the recovery key (who=2, all-zero dev).
     */
    fun verifyVeto(
        prevState: DLState,
        user: String,
        ver: Long,
        h: ByteArray,
        who: Int,
        dev: ByteArray,
        sig: ByteArray,
    ) {
        val p = prevState.dl
        // The veto must name the version right after the previous one and the same user. Any
        // mismatch is reported as DL_VETO_SIG.
        if (p.ver != ver - 1 || p.userId != user) fail("DL_VETO_SIG")
        val msg = Statements.vetoMsg(user, ver, h)
        val ok = when {
            who == 1 && hex(dev) in p.approvers() -> Prim.verify(p.dev(dev)!!.dskPub, msg, sig)
            // Recovery-key vetoes need a 16-byte all-zero dev and a recovery key in the previous
            // list.
            who == 2 && Prim.isZero(dev) && dev.size == 16 && p.rc != null -> {
                Prim.verify(p.rc.sigPub, msg, sig)
            }
            else -> false
        }
        if (!ok) fail("DL_VETO_SIG")
    }
}
