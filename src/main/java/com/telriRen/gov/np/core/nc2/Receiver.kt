package com.telriRen.gov.np.core.nc2

/**
 * A receiving device's identity and local view.
 */
class Receiver(
    val me: String,
    val dk: DeviceKeys,
    val dls: Map<String, DLStore>,
    val epochs: MutableMap<String, Epoch> = HashMap(),
    val removals: MutableMap<String, Removal> = HashMap(),
    val dedupe: Dedupe = Dedupe(),
    val dseq: DseqTracker = DseqTracker(),
    val authors: MutableMap<String, String> = HashMap(),
    /** Hex ids of devices that have left. */
    val inactive: MutableSet<String> = HashSet(),
    /** Stale claims per key: (time, count). */
    val staleClaims: MutableMap<String, Pair<Long, Int>> = HashMap(),
    /** Optional lookup of a user's DL state. */
    val fetchDl: ((String, Long) -> DLState?)? = null,
) {
    companion object {
        /**
         * 24 × 3,600,000 ms is 86,400,000 ms, which is one day.
         */
        const val STALE_RED_AFTER_MS = 24 * 3_600_000L
        const val STALE_RED_AFTER_N = 5
    }

    /**
     * Gives 0 when there is no chain for me, no head, or this device is not in the head DL.
     */
    fun myHf(): Long = dls[me]?.head?.dl?.dev(dk.id)?.hf ?: 0L

    fun removalKey(user: String, dev: ByteArray) = "$user|${hex(dev)}"

    /** Verifies a signed leave, marks the device inactive and records its removal. */
    fun recordLeave(user: String, dev: ByteArray, ts: Long, sig: ByteArray, cursor: Long) {
        val chain = dls[user] ?: fail("DL_LEAVE_SIG")
        // Looks the device up across stored versions, not just the head.
        val d = chain.anyVersionWith(dev)
        if (d == null || !Prim.verify(d.dskPub, Statements.leaveMsg(user, dev, ts), sig)) {
            fail("DL_LEAVE_SIG")
        }
        inactive.add(hex(dev))
        removalKey(user, dev).let { k ->
            val nv = chain.head!!.dl.ver + 1
            // Removal is stamped one past the head version, so head ver 7 gives 8. putIfAbsent
            // keeps the first recorded removal, so a repeated leave changes nothing.
            removals.putIfAbsent(k, Removal(nv, ts, cursor))
        }
    }

}
