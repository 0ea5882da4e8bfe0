/*
 * Holds one message's header fields: conversation kind, sender, recipients, target device ids and
 * excluded devices with reasons. The helpers read bits from flags and look devices up by byte
 * content. copy rebuilds the header with at most five fields changed.
 */
package com.telriRen.gov.np.core.nc2

class Header(
    val ckind: Int,
    val cid: List<String>,
    val frm: String,
    val fd: ByteArray,
    val to: List<String>,
    val mid: ByteArray,
    val ts: Long,
    val dseq: Long,
    val heads: List<Head>,
    val tgt: List<ByteArray>,
    val exc: List<Exc>,
    val sk: SenderKeyRef? = null,
    val rv: Long? = null,
    val flags: Int = 0,
    val v: Int = 2,
    val suite: Int = 1,
) {
    // Limits
    companion object {
        const val ABS_MAX_DEVSET: Int = 400
        const val ABS_MAX_HEADS: Int = 401
        const val ABS_MAX_TO: Int = 400
        const val HDR_MAX: Int = 16384

        // Conversation-kind codes
        const val CK_DM:    Int = 0x01
        const val CK_GRP:   Int = 0x02
        const val CK_CHN:   Int = 0x03
        const val CK_SELF:  Int = 0x04

        // Flag masks
        const val HF_SILENT: Int = 0x01
        const val HF_NOHIST: Int = 0x02

        // Conversation kind -> triple of limits for that kind.
        val CK_LIMITS: Map<Int, Triple<Int, Int, Int>> = mapOf(
            CK_DM   to Triple(1, 1, 31),
            CK_SELF to Triple(1, 1, 15),
            CK_GRP  to Triple(1, 29, 400),
            CK_CHN  to Triple(1, 400, 400),
        )
    }

    /**
     * Each flag is its own bit: flags = 0x03 makes both nohist and silent true, and flags = 0x01
     * makes only silent true.
     */
    val nohist: Boolean get() = (flags and HF_NOHIST) != 0
    val silent: Boolean get() = (flags and HF_SILENT) != 0

    /**
     * Device ids are matched with contentEquals because ByteArray equality is by reference.
     * Returns the first matching entry's reason, or null when no entry matches.
     */
    fun excReason(dev: ByteArray): Int? = exc.firstOrNull { it.id.contentEquals(dev) }?.reason
    fun inTgt(dev: ByteArray): Boolean = tgt.any { it.contentEquals(dev) }

    /**
     * Every other field, lists and arrays included, is passed to the new Header as the same
     * reference.
     */
    fun copy(
        tgt: List<ByteArray> = this.tgt,
        exc: List<Exc> = this.exc,
        heads: List<Head> = this.heads,
        ts: Long = this.ts,
        flags: Int = this.flags,
    ): Header = Header(ckind, cid, frm, fd, to, mid, ts, dseq, heads, tgt, exc, sk, rv, flags, v, suite)
}
