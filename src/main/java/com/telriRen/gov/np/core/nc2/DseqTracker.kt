/*
 * Tracks, per fd/cid pair keyed by their hex strings, each observed dseq with its mid and eh, the
 * highest dseq so far, and dseqs marked as skipped. observe runs check first, so a reused dseq
 * with a different mid fails before it can be reported as "dup".
 */
package com.telriRen.gov.np.core.nc2

class DseqTracker {
    val seen: MutableMap<String, MutableMap<Long, Pair<ByteArray, ByteArray>>> = HashMap()
    val maxd: MutableMap<String, Long> = HashMap()
    val skipped: MutableMap<String, MutableSet<Long>> = HashMap()

    private fun pairKey(fd: ByteArray, cid: ByteArray): String {
        return fd.hex() + "/" + cid.hex()
    }

    fun check(fd: ByteArray, cid: ByteArray, dseq: Long, mid: ByteArray) {
        // Returns quietly when the pair or this dseq has not been seen yet.
        val had = seen[pairKey(fd, cid)]?.get(dseq) ?: return
        if (!had.first.contentEquals(mid)) {
            fail("DSEQ_EQUIVOCATION")
        }
    }

    fun skip(fd: ByteArray, cid: ByteArray, dseqs: Collection<Long>) {
        skipped.getOrPut(pairKey(fd, cid)) { HashSet() }.addAll(dseqs)
    }

    fun observe(fd: ByteArray, cid: ByteArray, dseq: Long, mid: ByteArray, eh: ByteArray, live: Boolean): Pair<String, List<Long>> {
        val k = pairKey(fd, cid)
        check(fd, cid, dseq, mid)
        val m = seen.getOrPut(k) { HashMap() }
        // A duplicate returns before maxd is touched.
        if (m.containsKey(dseq)) return "dup" to emptyList()
        val mx = maxd[k]
        var status = "ok"
        var gap: List<Long> = emptyList()
        // The first dseq for a pair, or a non-live one, is always "ok" with no gap.
        if (mx != null && live) {
            if (dseq <= mx) {
                status = "out_of_order"
            } else if (dseq > mx + 1) {
                // missing sequence numbers (at most the last 1000) not seen and not marked as skipped
                val sk = skipped[k] ?: emptySet<Long>()
                // For example, mx=5 and dseq=9 checks 6..8, while mx=5 and dseq=3000 checks only
                // 2000..2999.
                val start = maxOf(mx + 1, dseq - 1000)
                gap = (start until dseq).filter { it !in m && it !in sk }
            }
        }
        m[dseq] = mid to eh
        // An out-of-order dseq is still stored but leaves the maximum unchanged.
        maxd[k] = maxOf(mx ?: 0L, dseq)
        return status to gap
    }
}
