package com.telriRen.gov.np.core.nc2

import kotlin.math.abs
import kotlin.math.max

object Receive {

    // -- device-history body lookup ---------------------------------------
    // Versioned rows are preferred; the fetcher is the fallback for
    // versions this device has not cached.
    private fun dlAt(rc: Receiver, user: String, ver: Long): DLState? {
        // Null only when neither the stored history nor the fetcher has this version; with no
        // fetcher, stored rows are the only source.
        return (rc.dls[user]?.byVer?.get(ver)) ?: (rc.fetchDl?.invoke(user, ver))
    }

    // -- sender identity --------------------------------------------------
    // The sender key comes from the DL history: any stored version of the
    // sender's list first, then the version the header names for the
    // sender.
    private fun senderKey(rc: Receiver, hdr: Header): DLDevice {
        // Any stored version counts, so a device that is no longer in the head list can still
        // verify its older messages.
        var sdev = rc.dls[hdr.frm]?.anyVersionWith(hdr.fd)
        if (sdev == null) {
            sdev = hdr.heads.find { it.user == hdr.frm }?.ver
                ?.let { dlAt(rc, hdr.frm, it) }?.dl?.dev(hdr.fd)
        }
        return sdev ?: fail("UNKNOWN_SENDER_DEVICE")
    }

    // -- key resolution ---------------------------------------------------
    // Try the envelope wrap first and fall to the history wraps only when
    // it is absent or broken; on NOHIST rows the history wrap is forbidden.

    private val WRAP_CODES = setOf("WRONG_DEVICE", "SPK_UNKNOWN",
        "WRAP_FAIL", "COMMIT_MISMATCH")

    private fun unwrapCek(rc: Receiver, w: ByteArray, hdr: Header,
                          core: ByteArray, cm: ByteArray): Pair<ByteArray, String> {
        val dw = Envelope.decodeWrap(w)
        if (!dw.dev.contentEquals(rc.dk.id)) fail("WRONG_DEVICE")
        // Both the device-id check and the target check report WRONG_DEVICE, so callers cannot
        // tell the two apart.
        if (!hdr.inTgt(dw.dev)) fail("WRONG_DEVICE") // wrap for someone else
        val spk = rc.dk.spks[dw.spkId] ?: fail("SPK_UNKNOWN")
        val zz = try {
            Prim.dh(spk.sk, dw.ePub)
        } catch (_: Nc2Exception) {
            fail("WRAP_FAIL", "dh")
        }
        val wk = Envelope.wrapKey(zz, dw.ePub, spk.pub, dw.dev, dw.spkId, core)
        val cek = try {
            Prim.aeadOpen(wk, dw.wn, dw.w,
                Codec.cat(Prim.L("NC2/wrap"), dw.dev, Codec.u32(dw.spkId)), "WRAP_FAIL")
        } finally {
            // Runs whether the open succeeds or throws, so the shared secret and wrap key never
            // outlive this call.
            Prim.zero(zz); Prim.zero(wk)
        }
        // The commitment ties the opened key to this header core; a key that decrypts but was made
        // for another core is still rejected.
        if (!Prim.ctEq(Envelope.commit(cek, core), cm)) fail("COMMIT_MISMATCH")
        return cek to "wrap"
    }

    // Returns the content key and how it was obtained ("wrap" or "hw").
    // Problems with the wraps are recorded in `reports`.
    private fun obtainCek(rc: Receiver, row: Row, hdr: Header, core: ByteArray,
                          cm: ByteArray, reports: MutableList<String>): Pair<ByteArray, String> {
        val w = row.key
        var wrapFail: String? = null
        if (w != null) {
            try {
                return unwrapCek(rc, w, hdr, core, cm)
            } catch (e: Nc2Exception) {
                // Any code outside WRAP_CODES becomes WRAP_FAIL, and SPK_UNKNOWN is the one
                // failure left out of the reports.
                wrapFail = if (e.code in WRAP_CODES) e.code else "WRAP_FAIL"
                if (e.code != "SPK_UNKNOWN") reports += "wrap_bad"
            }
        }
        var hwProbe: String? = null
        if (!hdr.nohist) {
            // At most the first three history wraps are tried; any beyond that are ignored.
            for (hw in row.hw.take(3)) {
                val opened = try {
                    Envelope.openHw(hw, core, cm, rc.epochs, rc.me)
                } catch (e: Nc2Exception) {
                    if (e.code == "HK_EPOCH_MISSING") {
                        // An epoch-missing result is kept only until some other failure occurs;
                        // any other failure sets WRAP_FAIL and overwrites it.
                        hwProbe = hwProbe ?: "HK_EPOCH_MISSING"
                    } else {
                        reports += "hw_bad"; hwProbe = "WRAP_FAIL"
                    }
                    continue
                }
                // Checked only on the history path, and only after a wrap opens, so a key from the
                // envelope wrap is never held to this bound.
                if (hdr.ts < rc.myHf()) fail("BEFORE_HF")
                return opened to "hw"
            }
        } else if (row.hw.isNotEmpty()) {
            reports += "hw_on_nohist"
            // The strict failure applies only when the row carries no
            // envelope wrap at all.
            if (wrapFail == null) {
                fail("CTL_UNAUTHORISED", "history wrap on a NOHIST row")
            }
        }
        when {
            // A failed envelope wrap decides the code ahead of any history-wrap result.
            wrapFail != null -> fail(wrapFail)
            hwProbe != null -> fail(hwProbe)
            else -> fail("NO_KEY_FOR_DEVICE")
        }
    }

    // -- authorisation gates ---------------------------------------------
    //
    // Returns "ok" or "pending_ref" - the latter when the referent is
    // unknown here yet.
    fun authorize(rc: Receiver, hdr: Header, p: Payload, serverNow: Long): String {
        Payloads.checkPolicy(hdr, p)
        val pol = Payloads.POLICY.getValue(p.type)
        if (pol.ckinds == setOf(4) && hdr.frm != rc.me) {
            fail("CTL_UNAUTHORISED", "self only")
        }
        if (pol.directed) {
            val forDev = Payloads.directedFor(p.body)!!
            if (!forDev.contentEquals(rc.dk.id)) {
                fail("CTL_UNAUTHORISED", "not for this device")
            }
        }
        when (val b = p.body) {
            is Body.Hk -> {
                val me = rc.dls[rc.me]
                for (e in b.epochs) {
                    History.acceptEpoch(e, hdr.frm, hdr.fd, rc.me, me, serverNow, rc.inactive)
                }
            }
            is Body.AkShare -> {
                // The sending device must be an approver in the shared
                // version or the one before it; this device must be an
                // approver in the shared version.
                val me = rc.dls[rc.me]
                val forVer = me?.byVer?.get(b.dlVer)
                // The previous version also counts for the sender, e.g. dlVer 7 checks versions 7
                // and 6; this device must be an approver in 7 itself.
                val forPrev = me?.byVer?.get(b.dlVer - 1)
                val senderHex = hdr.fd.hex()
                val asApprover = (forVer?.let { senderHex in it.dl.approvers() } == true) ||
                    (forPrev?.let { senderHex in it.dl.approvers() } == true)
                if (forVer == null || !asApprover ||
                    rc.dk.id.hex() !in forVer.dl.approvers() ||
                    senderHex in rc.inactive
                ) {
                    fail("CTL_UNAUTHORISED", "ak_share roles")
                }
                // The shared seed must derive exactly the akPub recorded in that version.
                if (!Prim.ctEq(Prim.edPub(b.akSeed), forVer.dl.akPub)) {
                    fail("CTL_UNAUTHORISED", "ak_share seed")
                }
            }
            // Edits and deletes must come from the referent's author;
            // anyone may react. pending_ref when the referent is not
            // known here yet.
            is Body.Edit, is Body.Delete, is Body.React -> {
                val ref = when (b) {
                    is Body.Edit -> b.ref
                    is Body.Delete -> b.ref
                    is Body.React -> b.ref
                    else -> error("unreachable")
                }
                // An unknown referent returns before the author check, so an edit to a
                // not-yet-seen message is not rejected here.
                val t = rc.authors[ref.hex()] ?: return "pending_ref"
                if (b !is Body.React && t != hdr.frm) {
                    fail("CTL_UNAUTHORISED", "not the author")
                }
            }
            // The named device must be in my current device list and
            // must not be inactive already.
            is Body.RemoveReq -> {
                val dl = rc.dls[rc.me]?.head?.dl
                if (dl == null || dl.dev(b.device) == null ||
                    b.device.hex() in rc.inactive
                ) {
                    fail("CTL_UNAUTHORISED", "remove target")
                }
            }
            // The DL trailer and vetoes are claims about the sender's own
            // list and must be self-authored.
            is Body.DlHead -> {
                if (b.user != hdr.frm) fail("CTL_UNAUTHORISED", "claim about another user")
            }
            is Body.DlVeto -> {
                // Vetoes need a stored history for the sender; without one the row fails as
                // DL_VETO_SIG.
                if (b.user != hdr.frm) fail("CTL_UNAUTHORISED", "claim about another user")
                (rc.dls[hdr.frm] ?: fail("DL_VETO_SIG"))
                    .addVeto(b.ver, b.hash, b.who, b.dev, b.sig)
            }
            // Not accepted in this phase.
            is Body.Skd, is Body.SkdReq -> fail("CTL_UNAUTHORISED", "phase 2")
            // Directed per-device data: the sender must be a current,
            // active device of my own list and the envelope must target
            // exactly this device.
            is Body.AppData -> {
                val me = rc.dls[rc.me]
                if (me?.head?.dl?.dev(hdr.fd) == null ||
                    hdr.fd.hex() in rc.inactive
                ) fail("CTL_UNAUTHORISED", "app_data sender")
                if (hdr.tgt.size != 1 || !hdr.tgt[0].contentEquals(rc.dk.id)) {
                    fail("CTL_UNAUTHORISED", "app_data not directed")
                }
            }
            else -> Unit
        }
        return "ok"
    }

    // -- full acceptance --------------------------------------------------
    // Records alarms and returns the opened message; throws Nc2Exception
    // for a hold-code or category.
    @Throws(Nc2Exception::class)
    fun openEnvelope(rc: Receiver, row: Row): Opened {
        val alarms = mutableListOf<String>()
        val reports = mutableListOf<String>()

        // structure, binding to the row, self-echo
        val env = Envelope.decodeEnv(row.env)
        val hdr = Hdr.decode(env.hdrBytes)
        val core = Hdr.coreOf(env.hdrBytes)
        // These kinds are rejected before any key lookup or signature check.
        if (hdr.ckind == 2 || hdr.ckind == 3) {
            fail("UNSUPPORTED_PHASE")
        }
        // Recipient lists are compared as sorted lists, so order does not matter but duplicates
        // do.
        if (row.frm != hdr.frm || !row.fd.contentEquals(hdr.fd) ||
            row.to.sorted() != hdr.to.sorted()
        ) {
            fail("HEADER_MISMATCH")
        }
        if (rc.me !in hdr.to && rc.me != hdr.frm) {
            fail("HEADER_MISMATCH", "not addressed to me")
        }
        if (hdr.frm == rc.me && hdr.fd.contentEquals(rc.dk.id)) {
            fail("HEADER_MISMATCH", "own device echo")
        }
        val own = hdr.frm == rc.me
        val sdev = senderKey(rc, hdr)
        // The signature is checked before any named history version is resolved or trusted.
        if (!Prim.verify(sdev.dskPub,
                Envelope.sigMsg(core, env.n, env.ct, env.cm), env.sig)) {
            fail("SIG_INVALID")
        }

        // device-history versions and device-set equality
        val adopted = mutableSetOf<String>()
        val heads = hashMapOf<String, DLState>()
        for (q in hdr.heads) {
            val st = dlAt(rc, q.user, q.ver)
            if (st == null) {
                val myHead = rc.dls[rc.me]?.head
                // An unknown version always fails; this only picks the code. A version of my own
                // history newer than my head is singled out below.
                if (q.user != rc.me || myHead == null || q.ver <= myHead.dl.ver) {
                    fail("DL_UNKNOWN_VERSION")
                }
                // the header names a newer version of my own history
                // than the one I hold
                if (own) fail("OWN_DL_UNSERVED")
                fail("DL_UNKNOWN_VERSION", alarms = listOf("OWN_DL_UNSERVED_CLAIM"))
            }
            if (!Prim.ctEq(st.hash, q.hash)) {
                // A hash mismatch on my own history in my own message is a fork; from another
                // sender it is a conflict claim.
                if (q.user == rc.me && own) fail("OWN_DL_FORK")
                fail("HEAD_MISMATCH",
                    alarms = if (q.user == rc.me) listOf("OWN_DL_CONFLICT_CLAIM") else emptyList())
            }
            heads[q.user] = st
            // Track the highest version claimed by the sender for its own
            // history, or by any of my own devices.
            if (q.user == hdr.frm || own) {
                // Only ever raised, never lowered.
                rc.dls[q.user]?.let { it.maxSeenInHeaders = max(it.maxSeenInHeaders, q.ver) }
            }
            if (q.user == rc.me && !own &&
                (rc.dls[rc.me]?.removedAfter(q.ver)?.isNotEmpty() == true)
            ) {
                // OWN_STALE_DL: someone sent to me at a version of my
                // history older than a later removal. Counted per sender:
                // the first four within a day of the first claim stay
                // OWN_STALE_DL, later ones become OWN_STALE_DL_RED.
                val key = hdr.frm
                // The window opens at the sender's first stale claim and never resets. The fifth
                // claim, or any claim 86,400,000 ms (24 h) or more after the first, is RED.
                val prev = rc.staleClaims[key] ?: (row.serverTs to 0)
                val count = prev.second + 1
                rc.staleClaims[key] = prev.first to count
                alarms += if (count < 5 && row.serverTs - prev.first < Prim.DAY_MS)
                    "OWN_STALE_DL" else "OWN_STALE_DL_RED"
            }
            adopted.addAll(st.dl.ids())
        }
        // The sender device must be in the exact version the header names, not just any stored
        // version as senderKey allows.
        if (heads.getValue(hdr.frm).dl.dev(hdr.fd) == null) {
            fail("UNKNOWN_SENDER_DEVICE")
        }
        val removed = rc.removals[rc.removalKey(hdr.frm, hdr.fd)]
        var status = "ok"
        if (removed != null) {
            // Live rows from a removed device always fail. Stored rows get amber only when the
            // seq, the named list version and the timestamp all predate the removal.
            if (row.live) fail("REMOVED_DEVICE")
            if (row.seq < removed.watermarkSeq &&
                heads.getValue(hdr.frm).dl.ver < removed.ver &&
                hdr.ts < removed.ts
            ) {
                status = "amber"
            } else fail("REMOVED_DEVICE")
        }
        fun List<ByteArray>.asSet() = mapTo(mutableSetOf()) { it.hex() }
        // Targets, excluded devices and the sender together must equal the union of devices in
        // every named history version.
        val claimed = (hdr.tgt.asSet() + hdr.exc.map { it.id.hex() } + setOf(hdr.fd.hex()))
        if (claimed != adopted) {
            // ghost devices: on my own messages, a claimed device that no
            // stored version of my history knows
            val missing = claimed - adopted
            val mine = rc.dls[rc.me]
            if (own && missing.isNotEmpty() && mine != null) {
                for (h in missing) {
                    // On my own messages an unknown device outranks the plain set mismatch.
                    if (mine.anyVersionWith(h.unhex()) == null) fail("OWN_GHOST_DEVICE")
                }
            }
            fail("DEVICE_SET_MISMATCH")
        }

        try {
            // Alarms are merged with any the failure already carries, then deduplicated and
            // sorted.
            return openRest(rc, row, hdr, core, env, status, alarms, reports)
        } catch (e: Nc2Exception) {
            // the alarms gathered so far travel up with the failure
            e.alarms = (e.alarms + alarms).toSortedSet().toList()
            throw e
        }
    }

    private fun openRest(rc: Receiver, row: Row, hdr: Header, core: ByteArray,
                         env: DecodedEnv, initialStatus: String,
                         alarms: MutableList<String>,
                         reports: MutableList<String>): Opened {
        var status = initialStatus
        val cidk = Hdr.cidKey(hdr)

        val reason = hdr.excReason(rc.dk.id)
        // Excluded rows still advance the sequence tracker, so later messages from that device are
        // not flagged as out of order.
        if (reason == 5) {
            // This device is excluded from the envelope: note the row
            // forms, record the sequence and return it unopened.
            if (row.key != null) reports += "wrap_bad"
            if (row.hw.isNotEmpty()) reports += "hw_on_nohist"
            rc.dseq.observe(hdr.fd, cidk, hdr.dseq, hdr.mid,
                Envelope.envHash(row.env), row.live)
            return Opened(hdr, null, "not_addressed", "", null,
                alarms.toSortedSet().toList(), core, env.cm, null, emptyList(), reports.sorted())
        }

        // own-SPK exclusions while any of my SPKs was still valid at the
        // message time
        if ((reason == 1 || reason == 2) && rc.dk.spks.values.any { it.exp >= hdr.ts }) {
            alarms += "OWN_EXCLUDED"
        }
        // Only live rows are checked for skew; stored rows may be of any age.
        if (row.live && abs(hdr.ts - row.serverTs) > Prim.DAY_MS) fail("TS_SKEW")

        // content key
        val (cek, via) = obtainCek(rc, row, hdr, core, env.cm, reports)

        // Decrypt, unpad and decode before the replay check, so a frame
        // that fails to decode is never recorded as seen.
        val half = Prim.aeadOpen(cek, env.n, env.ct, core, "AEAD_FAIL")
        val raw = Prim.unpad(half)
        val payload = Payloads.decode(raw)

        // dedupe keyed on the envelope hash
        val eh = Envelope.envHash(row.env)
        // Only a lookup: the row is committed as seen after sequence and authorisation checks
        // pass, so a rejected row can be retried.
        when (rc.dedupe.lookup(hdr.fd, hdr.mid, row.id, eh)) {
            "replay" -> fail("REPLAY")
            // same row-id, different bytes: the row changed under me
            "tampered" -> fail("HEADER_MISMATCH", "row changed under same id")
        }
        // per-device sequence ordering
        rc.dseq.check(hdr.fd, cidk, hdr.dseq, hdr.mid)
        // authorisation
        val aut = authorize(rc, hdr, payload, row.serverTs)
        // A status already set to amber is kept; pending_ref only replaces ok.
        if (aut == "pending_ref" && status == "ok") status = "pending_ref"

        rc.dedupe.commit(hdr.fd, hdr.mid, row.id, eh)
        // The first author recorded for a message id is kept.
        rc.authors.putIfAbsent(hdr.mid.hex(), hdr.frm)
        // sequence numbers the sender reports as skipped
        for (x in payload.ext) if (x is Ext.Skipped) {
            // Skips are applied before observe, so the reported gaps are already filled when the
            // order is judged.
            rc.dseq.skip(hdr.fd, cidk, x.dseqs)
        }
        val (order, seqs) = rc.dseq.observe(hdr.fd, cidk, hdr.dseq, hdr.mid, eh, row.live)
        if (order == "out_of_order" && status == "ok") status = "out_of_order"
        return Opened(hdr, payload, status, via, cek, alarms.toSortedSet().toList(),
            core, env.cm, raw, seqs, reports.sorted())
    }

    /** Receiver history wrap, cm-bound, from the key used to open. */
    fun makeAck(rc: Receiver, row: Row, o: Opened, hn: ByteArray? = null,
                floor: ByteArray? = null): Ack {
        // NOHIST rows never get a history wrap.
        if (o.hdr.nohist) return Ack(row.id, null, false)
        if (o.via == "hw") return Ack(row.id, null, true)
        // do NOT stack a second wrap over a surviving sealed key
        for (hw in row.hw) try {
            Envelope.openHw(hw, o.core, o.cm, rc.epochs, rc.me)
            return Ack(row.id, null, true)
        } catch (_: Nc2Exception) {}
        val me = rc.dls[rc.me] ?: return Ack(row.id, null, false)
        val cek = o.cek ?: return Ack(row.id, null, false)
        val epoch = History.hwEpochFor(
            rc.epochs.values, me.lastRemovalVer(), floor, o.hdr.ts,
        ) ?: return Ack(row.id, null, false)
        val hw = Envelope.makeHw(cek, o.core, epoch, rc.me, hn)
        // confirm-before-ack: the new wrap must open here (a wrong epoch
        // derives a different key and the AEAD fails)
        return try {
            // A false ack means no usable wrap exists, so the row can be retried later.
            Envelope.openHw(hw, o.core, o.cm, rc.epochs, rc.me)
            Ack(row.id, hw, true)
        } catch (_: Nc2Exception) {
            Ack(row.id, null, false)
        }
    }
}
