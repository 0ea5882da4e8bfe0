package com.telriRen.gov.np.core.nc2app

import com.telriRen.gov.np.core.nc2.Codec
import com.telriRen.gov.np.core.nc2.Exc
import com.telriRen.gov.np.core.nc2.Head
import com.telriRen.gov.np.core.nc2.Header
import com.telriRen.gov.np.core.nc2.SpkOps
import com.telriRen.gov.np.core.nc2.WrapTarget
import com.telriRen.gov.np.core.nc2.hex

/**
 * Builds NC2 seal plans for DM and directed messages. The caller supplies `mid` and `dseq`.
 * `left` / `suspended` device names are hex strings, as produced by [hex].
 */
object Nc2Plan {

    /**
     * `cid_key = CKIND || enc_uid(cid[0]) || enc_uid(cid[1]) …`.
     */
    fun cidKey(ckind: Int, cid: List<String>): ByteArray {
        val parts = ArrayList<ByteArray>()
        parts.add(Codec.u8(ckind))
        cid.forEach { parts.add(Codec.encUid(it)) }
        return Codec.cat(*parts.toTypedArray())
    }

    /** DM `cid`: the two usernames sorted by their UTF-8 bytes, so both sides agree. */
    fun dmCid(a: String, b: String): List<String> {
        val ab = a.toByteArray(Charsets.UTF_8)
        val bb = b.toByteArray(Charsets.UTF_8)
        // Order fixes the cid key, so both sides must sort the same way.
        return if (Codec.cmp(ab, bb) < 0) listOf(a, b) else listOf(b, a)
    }

    /**
     * Wrap target selection over [users]' DLs. `myDev` is skipped; `left` and suspended devices,
     * and devices without a usable SPK, become exclusions. Returns the wrap targets and exclusions.
     */
    fun targets(
        myDev: ByteArray,
        users: List<PeerKeys>,
        serverNow: Long,
        localNow: Long,
    ): Pair<List<WrapTarget>, List<Exc>> {
        val wraps = ArrayList<WrapTarget>()
        val excl = ArrayList<Exc>()
        val seen = HashSet<String>()
        for (u in users) {
            // A user without a verified DL adds no wraps and no exclusions.
            val dl = u.store.head ?: continue
            for (d in dl.dl.devices) {
                val key = hex(d.id)
                // The sender's own device is skipped before dedup, so it never appears in either
                // the wraps or the exclusions.
                if (d.id.contentEquals(myDev)) continue
                // Dedup is across all users, so a device id listed in more than one DL is handled
                // once, by the first user that lists it.
                if (!seen.add(key)) continue
                when {
                    key in u.left -> excl.add(Exc(d.id, 3))
                    key in u.suspended -> excl.add(Exc(d.id, 4))
                    else -> {
                        // If no SPK is chosen and no reason comes back, the exclusion code falls
                        // back to 2.
                        val chosen = SpkOps.chooseSpk(u.spks[key] ?: emptyList(), d.dskPub, serverNow, localNow)
                        val (spk, reason) = chosen
                        if (spk != null) wraps.add(WrapTarget(d.id, spk.spkId, spk.pub))
                        else excl.add(Exc(d.id, reason ?: 2))
                    }
                }
            }
        }
        return Pair(wraps, excl)
    }

    /** A pinned `(user, dl_version, dl_hash)`; requires a verified DL. */
    private fun headOf(p: PeerKeys): Head {
        val dl = p.store.head ?: throw IllegalStateException("no verified DL for ${p.user}")
        return Head(p.user, dl.dl.ver, dl.hash)
    }

    /**
     * Build a DM plan (`kind` 1, `audience` `[peer]`). The caller is [me] (its DL is [mine]); the
     * peer's DL is [peer].
     */
    fun dm(
        me: String, myDev: ByteArray, mine: PeerKeys, peer: PeerKeys,
        mid: ByteArray, ts: Long, dseq: Long, flags: Int, serverNow: Long, localNow: Long,
    ): SealPlan {
        // A DM to oneself is rejected; use directed for that.
        require(me != peer.user)
        // My own DL comes first, so my other devices are wrapped too, and they win the dedup if an
        // id also appears in the peer's DL.
        val (wraps, excl) = targets(myDev, listOf(mine, peer), serverNow, localNow)
        // headOf throws here if either DL is unverified, even though targets skipped it quietly.
        val header = Header(
            ckind = 1,
            cid = dmCid(me, peer.user),
            frm = me,
            fd = myDev,
            to = listOf(peer.user),
            mid = mid,
            ts = ts,
            dseq = dseq,
            heads = listOf(headOf(mine), headOf(peer)), // sender first, then recipient
            tgt = wraps.map { it.dev },
            exc = excl,
            flags = flags,
        )
        return SealPlan(header, wraps)
    }

    /**
     * Build a directed plan (`kind` 4): from [me] to one of my own devices ([forDev]). The
     * header's `cid`/`audience` is `[me]`. `null` if [forDev] is not in my DL, is suspended/left,
     * or has no usable SPK.
     */
    fun directed(
        me: String, myDev: ByteArray, mine: PeerKeys, forDev: ByteArray,
        mid: ByteArray, ts: Long, dseq: Long, serverNow: Long, localNow: Long,
    ): SealPlan? {
        val dl = mine.store.head ?: return null
        val wraps = ArrayList<WrapTarget>()
        val excl = ArrayList<Exc>()
        for (d in dl.dl.devices) {
            if (d.id.contentEquals(myDev)) continue
            val k = hex(d.id)
            if (d.id.contentEquals(forDev)) {
                // Returns null rather than adding an exclusion, so no plan is built for an invalid
                // recipient.
                if (k in mine.left || k in mine.suspended) return null // not a valid directed recipient
                val (spk, _) = SpkOps.chooseSpk(mine.spks[k] ?: emptyList(), d.dskPub, serverNow, localNow)
                if (spk == null) return null
                wraps.add(WrapTarget(d.id, spk.spkId, spk.pub))
            } else {
                // Every other device is excluded: 3 if left, 4 if suspended, otherwise 5.
                val reason = if (k in mine.left) 3
                else if (k in mine.suspended) 4 else 5
                excl.add(Exc(d.id, reason))
            }
        }
        // Null when forDev is myDev or is not in the DL at all.
        if (wraps.isEmpty()) return null
        val header = Header(
            ckind = 4,
            cid = listOf(me),
            frm = me,
            fd = myDev,
            to = listOf(me),
            mid = mid,
            ts = ts,
            dseq = dseq,
            heads = listOf(headOf(mine)),
            tgt = wraps.map { it.dev },
            exc = excl,
            flags = 3,
        )
        return SealPlan(header, wraps)
    }

    /** Splits a digit string into groups of five. */
    fun groupDigits(d: String): List<String> = d.chunked(5)
}
