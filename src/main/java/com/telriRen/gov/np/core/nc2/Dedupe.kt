/*
 * Sorts a message by the hex of fd followed by the hex of mid. An unseen key is new. The same sid
 * with the same envelope hash is a reread, the same sid with a different hash is tampered, and any
 * other sid is a replay.
 */
package com.telriRen.gov.np.core.nc2

// ---------- Dedup ----------
class Dedupe {
    // hex(fd) + hex(mid) -> (sid, envelope hash)
    val m: MutableMap<String, Pair<String, ByteArray>> = HashMap()
    fun lookup(fd: ByteArray, mid: ByteArray, sid: String, eh: ByteArray): String {
        val k = fd.hex() + mid.hex(); val v = m[k] ?: return "new"
        return if (v.first == sid && Prim.ctEq(v.second, eh)) "reread" else if (v.first == sid) "tampered" else "replay"
    }
    fun commit(fd: ByteArray, mid: ByteArray, sid: String, eh: ByteArray) {
        // putIfAbsent keeps the first record, so a later commit never overwrites it.
        m.putIfAbsent(fd.hex() + mid.hex(), sid to eh)
    }
}
