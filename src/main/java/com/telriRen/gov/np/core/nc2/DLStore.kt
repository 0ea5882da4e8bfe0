/*
 * Keeps one user's accepted device list versions in a TreeMap keyed by version, so head is always
 * the highest stored version. accept extends the chain forward one version at a time.
 * acceptBackward fills in an older version from a stored successor's prev hash. addVeto marks an
 * exact version and hash so that later accept calls refuse it. firstSeen keeps the earliest
 * arrival time of each version and hash, and that time is passed on to verification.
 */
package com.telriRen.gov.np.core.nc2

import java.util.TreeMap

/**
 * Device list store: accepted device list versions keyed by version.
 */
class DLStore(val user: String) {
    val byVer = TreeMap<Long, DLState>()
    val firstSeen: MutableMap<String, Long> = HashMap()
    val vetoed: MutableSet<String> = HashSet()
    var maxSeenInHeaders = 0L

    /**
     * Joins the version with the hex hash, so vetoes and first-seen times apply to one exact list
     * and not to every list with that version number.
     */
    private fun key(ver: Long, h: ByteArray) = "$ver:${h.hex()}"

    /**
     * lastEntry gives the highest key, including after pruning or backward fills.
     */
    val head: DLState? get() = if (byVer.isEmpty()) null else byVer.lastEntry()?.value

    /** Forward acceptance of the next device list version. */
    fun accept(sdlBytes: ByteArray, nowMs: Long): DLState {
        val dec = DL.decodeSdl(sdlBytes)
        val dl = DL.decode(dec.dlBytes)
        val h = DL.dlHash(dec.dlBytes)

        if (dl.userId != user) fail("DL_USER")
        if (key(dl.ver, h) in vetoed) fail("DL_VETOED")

        // equivocation / rollback / gap checks
        byVer[dl.ver]?.let {
            // The same version with a different hash fails as a fork. The same hash returns the
            // stored state, so accepting a list twice changes nothing.
            if (!Prim.ctEq(it.hash, h)) fail("DL_FORK")
            return it  // idempotent
        }
        val cur = head
        if (cur == null) {
            // With nothing stored, only version 1 can start the chain.
            if (dl.ver != 1L) fail("DL_GAP") // chain genesis
        } else {
            if (dl.ver < cur.dl.ver) fail("DL_ROLLBACK")
            // Equal versions were handled above, so with head 4 only version 5 passes; version 6
            // fails as a gap.
            if (dl.ver != cur.dl.ver + 1) fail("DL_GAP")
        }

        val k = key(dl.ver, h)
        // getOrPut keeps the earliest time, so offering the same list again does not reset its
        // first-seen time.
        val fs = firstSeen.getOrPut(k) { nowMs }

        val st = DL.verifyDl(sdlBytes, cur, nowMs, user, fs)
        // byVer changes only after verifyDl has returned.
        byVer[dl.ver] = st
        return st
    }

    /** Backward step: accepts the version whose hash is the known successor's prev. */
    fun acceptBackward(sdlBytes: ByteArray): DLState {
        val dec = DL.decodeSdl(sdlBytes)
        val dl = DL.decode(dec.dlBytes)
        val h = DL.dlHash(dec.dlBytes)
        // Needs version ver+1 to be stored already; its prev must equal this list's hash.
        val succ = byVer[dl.ver + 1] ?: fail("DL_BACKWARD")
        if (dl.userId != user || !Prim.ctEq(succ.dl.prev, h)) fail("DL_BACKWARD")
        if (!Prim.verify(dl.akPub, Codec.cat(Prim.L("NC2/devlist"), dec.dlBytes), dec.sigAk)) fail("DL_BACKWARD")
        val st = DLState(dl, dec.dlBytes, h, emptyList(), sdlBytes)
        byVer[dl.ver] = st
        return st
    }

    /**
     * headMap(ver, false) removes only keys strictly below ver.
     */
    fun pruneBelow(ver: Long) { byVer.headMap(ver, false).clear() }

    /** Records a veto against version [ver] with hash [h]; returns the resulting alerts. */
    fun addVeto(ver: Long, h: ByteArray, who: Int, dev: ByteArray, sig: ByteArray): List<String>
    {
        // The veto is checked against the previous version, so ver-1 must be stored.
        val p = byVer[ver - 1] ?: fail("DL_VETO_SIG")
        DL.verifyVeto(p, user, ver, h, who, dev, sig)
        vetoed += key(ver, h)
        val alerts = mutableListOf("VETO")
        // Adds a second alert when this exact hash was already adopted at ver.
        byVer[ver]?.let { if (Prim.ctEq(it.hash, h)) alerts += "VETO_AFTER_ADOPTION" }
        return alerts
    }

    // ---------- Removal queries ----------
    fun removalVersions(): List<Long> {
        val out = mutableListOf<Long>()
        byVer.forEach { (v, st) ->
            val pv = byVer[v - 1]
            // A version counts when it has the reset flag, when its key rotation was authorised by
            // AUTH_RC, or when it dropped any id present in the version before it.
            val vetoed = (st.dl.flags and DeviceList.F_RESET) != 0 || st.dl.akrot?.auth == DeviceList.AUTH_RC
            val recover = pv != null && (pv.dl.ids() - st.dl.ids()).isNotEmpty()
            if (recover || vetoed) out += v
        }
        return out.sorted()
    }

    /**
     * Returns 0 when no version counts.
     */
    fun lastRemovalVer(): Long = removalVersions().lastOrNull() ?: 0L

    fun anyVersionWith(dev: ByteArray): DLDevice? =
        byVer.descendingKeySet().firstNotNullOfOrNull { byVer[it]!!.dl.dev(dev) }

    fun removedAfter(ver: Long): Set<String> {
        // Gives the ids in version ver that are missing from head, or an empty set if either one
        // is absent.
        val st = byVer[ver] ?: return emptySet(); val hd = head ?: return emptySet()
        return st.dl.ids() - hd.dl.ids()
    }
}
