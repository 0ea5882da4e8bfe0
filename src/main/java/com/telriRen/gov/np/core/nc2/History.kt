package com.telriRen.gov.np.core.nc2

/**
 * Epoch minting, acceptance checks and device-history selection.
 */
object History {
    /** Mint a new epoch for a device-list version. */
    fun mintEpoch(
        dlVer: Long,
        existing: List<Epoch>,
        nowMs: Long,
        ep: ByteArray? = null,
        k: ByteArray? = null,
    ): Epoch {
        // Numbering is per device-list version: with epochs n=0 and n=2 at this dlVer, the new one
        // gets 3; a version with no epochs starts at 0.
        val seq = (existing.filter { it.dlVer == dlVer }.maxOfOrNull { it.n + 1 }) ?: 0L
        val eid = ep ?: Prim.random(8)
        val ek = k ?: Prim.random(32)
        return Epoch(eid, dlVer, seq, nowMs, ek)
    }

    /**
     * Highest epoch at or above [lastRemovalVer] and, if given, at or above [floor].
     * With [msgTs], only epochs created no later than five minutes after it count.
     */
    fun hwEpochFor(epochs: Collection<Epoch>, lastRemovalVer: Long, floor: ByteArray? = null, msgTs: Long? = null): Epoch? =
        epochs
            .filter { it.dlVer >= lastRemovalVer }
            .filter { floor == null || Codec.cmp(it.sortKey(), floor) >= 0 }
            .filter { msgTs == null || it.createdMs <= msgTs + 300000L }
            .maxWithOrNull(Epoch.ORDER)

    /** Highest accepted epoch for write selection. */
    fun writeEpoch(epochs: Collection<Epoch>, lastRemovalVer: Long, floor: ByteArray? = null): Epoch? =
        hwEpochFor(epochs, lastRemovalVer, floor)

    /** Verify an epoch was minted by one of my own active, approved devices for a known device-list version; fails otherwise. */
    fun acceptEpoch(
        e: Epoch,
        frm: String,
        fd: ByteArray,
        me: String,
        myDls: DLStore?,
        serverNow: Long,
        inactive: Set<String> = emptySet(),
    ) {
        // Only epochs minted by my own account are accepted.
        if (frm != me) fail("HK_NOT_OWN")
        val head = myDls?.head
        // This check runs before getValue below, so that lookup cannot throw for a missing
        // version.
        if (head == null || e.dlVer > head.dl.ver || !myDls!!.byVer.containsKey(e.dlVer)) fail("HK_DL_VER")
        val dl = myDls!!.byVer.getValue(e.dlVer).dl
        val s = hex(fd)
        // The minter must be listed in the epoch's device-list version and be an approver in the
        // current head.
        if (s !in dl.ids() || s !in head.dl.approvers() || s in inactive) fail("HK_MINTER")
        // Allows up to five minutes (300000 ms) of clock skew ahead of server time.
        if (e.createdMs > serverNow + 300000L) fail("HK_FUTURE")
        // An epoch cannot be older than the device list it names.
        if (e.createdMs < dl.ts) fail("HK_CREATED")
    }

    /** The epochs a device may read, sorted by [Epoch.ORDER]. */
    fun epochsForDevice(epochs: Collection<Epoch>, hf: Long): List<Epoch> =
        epochs.filter { it.createdMs >= hf }.sortedWith(Epoch.ORDER)
}
