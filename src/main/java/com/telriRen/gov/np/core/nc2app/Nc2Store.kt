/*
 * Persists app state in one Nc2StateDb, one table per record kind. Each record is an untagged byte
 * frame built by ByteWriter and parsed by ByteReader, so every load must read fields in the order
 * its put wrote them. Loads walk all keys of a table and decode each entry inside runCatching,
 * skipping missing or malformed entries rather than failing. Queue and sent-log results are
 * sorted; epochs and outbox keep db.keys order.
 */
package com.telriRen.gov.np.core.nc2app

import android.content.Context
import com.telriRen.gov.np.core.nc2.Codec
import com.telriRen.gov.np.core.nc2.Epoch
import com.telriRen.gov.np.core.nc2.KeyRead
import com.telriRen.gov.np.core.nc2.Nc2DeviceKeyStore
import com.telriRen.gov.np.core.nc2.Nc2StateDb
import com.telriRen.gov.np.core.nc2.ByteReader
import com.telriRen.gov.np.core.nc2.StrKind
import com.telriRen.gov.np.core.nc2.ByteWriter

/**
 * Persisted state: DL versions, epochs, key-value entries, outbox, queue and sent log,
 * each kept in its own table with its own wire frame.
 */
class Nc2Store(ctx: Context) {
    val db = Nc2StateDb(ctx)
    /**
     * Device keys share this same db instance.
     */
    val deviceKeys = Nc2DeviceKeyStore(db)

    /**
     * Any read result other than KeyRead.Value, including an absent key, yields null.
     */
    private fun value(table: String, key: ByteArray): ByteArray? = when (val r = db.get(table, key)) {
        is KeyRead.Value -> r.value
        else -> null
    }

    // ── dl_versions: [uid][u64 ver] → [u64 firstSeen][sdl bytes] ───────────────────────────────────
    fun putDl(user: String, ver: Long, firstSeen: Long, sdl: ByteArray) =
        db.put(T_DL, ByteWriter().str(user, StrKind.UID, 64).u64(ver).done(), Codec.cat(Codec.u64(firstSeen), sdl))

    /** user → [(ver, firstSeen, sdl)] ascending by ver. Unreadable entries are skipped. */
    fun loadDls(): Map<String, List<Triple<Long, Long, ByteArray>>> {
        val out = HashMap<String, MutableList<Triple<Long, Long, ByteArray>>>()
        // The runCatching result is discarded, so a key or value that fails to decode just leaves
        // that entry out.
        for (k in db.keys(T_DL)) runCatching {
            val r = ByteReader(k); val user = r.str(StrKind.UID, 64); val ver = r.u64()
            val v = value(T_DL, k) ?: return@runCatching
            // The first 8 bytes are firstSeen and the rest is the sdl; a value shorter than 8
            // bytes throws here and is skipped.
            val firstSeen = ByteReader(v.copyOfRange(0, 8)).u64()
            out.getOrPut(user) { ArrayList() } += Triple(ver, firstSeen, v.copyOfRange(8, v.size))
        }
        // Each user's list is sorted by version, so stored versions 5 and 2 come back as [2, 5].
        return out.mapValues { e -> e.value.sortedBy { it.first } }
    }

    // ── epochs ──────────────────────────────────────────────────────────────────────────────────────
    fun putEpoch(e: Epoch) = db.put(T_EPOCHS, e.ep,
        ByteWriter().u64(e.dlVer).u32(e.n).u64(e.createdMs).fixed(e.k, 32).done())

    fun loadEpochs(): List<Epoch> = db.keys(T_EPOCHS).mapNotNull { ep ->
        runCatching {
            val v = value(T_EPOCHS, ep) ?: return@runCatching null
            // Reads must follow putEpoch's order: dlVer, n, createdMs, then the 32-byte k; the
            // table key itself becomes the epoch's ep.
            val r = ByteReader(v); val e = Epoch(ep, r.u64(), r.u32(), r.u64(), r.take(32)); r.done(); e
        }.getOrNull()
    }

    // ── kv ──────────────────────────────────────────────────────────────────────────────────────────
    fun kv(name: String): ByteArray? = value(T_KV, name.toByteArray())
    fun putKv(name: String, v: ByteArray) = db.put(T_KV, name.toByteArray(), v)
    fun delKv(name: String) = db.delete(T_KV, name.toByteArray())
    fun kvLong(name: String, def: Long = 0L): Long {
        val v = kv(name) ?: return def
        // Only an exactly 8-byte value counts; a missing value or one of another length, such as a
        // 3-byte string written by putKvString, gives def.
        return if (v.size == 8) ByteReader(v).u64() else def
    }
    fun putKvLong(name: String, v: Long) = putKv(name, Codec.u64(v))
    fun kvString(name: String): String? = kv(name)?.toString(Charsets.UTF_8)
    fun putKvString(name: String, v: String) = putKv(name, v.toByteArray(Charsets.UTF_8))

    // ── outbox ──────────────────────────────────────────────────────────────────────────────────────
    private fun encFiles(w: ByteWriter, files: List<String>) {
        // Writes the list size via count with bound 10, then each name as an ASCII string with
        // bound 64; decFiles reads the same layout back.
        w.count(files.size, 10); files.forEach { w.str(it, StrKind.ASCII, 64) }
    }
    private fun decFiles(r: ByteReader): List<String> {
        val n = r.count(10); val out = ArrayList<String>(n)
        repeat(n) { out.add(r.str(StrKind.ASCII, 64)) }
        return out
    }

    fun putOutbox(o: OutboxItem) {
        val w = ByteWriter().str(o.peer, StrKind.UID, 64).u64(o.dseq).blob(o.payload, 65535)
        encFiles(w, o.files)
        db.put(T_OUTBOX, o.mid, w.done())
    }
    fun delOutbox(mid: ByteArray) = db.delete(T_OUTBOX, mid)
    fun loadOutbox(): List<OutboxItem> = db.keys(T_OUTBOX).mapNotNull { mid ->
        runCatching {
            val v = value(T_OUTBOX, mid) ?: return@runCatching null
            val r = ByteReader(v)
            // Kotlin evaluates constructor arguments left to right, so the reads happen in the
            // order putOutbox wrote peer, dseq, payload and files.
            OutboxItem(mid, r.str(StrKind.UID, 64), r.u64(), r.blob(65535), decFiles(r)).also { r.done() }
        }.getOrNull()
    }

    // ── queue ───────────────────────────────────────────────────────────────────────────────────────
    fun putQueue(q: QueueItem) {
        val w = ByteWriter().str(q.peer, StrKind.UID, 64).u64(q.createdMs).blob(q.content, 65535)
        encFiles(w, q.files)
        db.put(T_QUEUE, q.qid, w.done())
    }
    fun delQueue(qid: ByteArray) = db.delete(T_QUEUE, qid)
    /**
     * Results come back oldest first by createdMs.
     */
    fun loadQueue(): List<QueueItem> = db.keys(T_QUEUE).mapNotNull { qid ->
        runCatching {
            val v = value(T_QUEUE, qid) ?: return@runCatching null
            val r = ByteReader(v)
            QueueItem(qid, r.str(StrKind.UID, 64), r.u64(), r.blob(65535), decFiles(r)).also { r.done() }
        }.getOrNull()
    }.sortedBy { it.createdMs }

    // ── sent log ────────────────────────────────────────────────────────────────────────────────────
    fun putSent(s: SentItem) {
        val w = ByteWriter().str(s.peer, StrKind.UID, 64).str(s.id, StrKind.ASCII, 64)
            .u64(s.seq).u64(s.ts).blob(s.payload, 65535).u8(s.delivered)
        db.put(T_SENT, s.mid, w.done())
    }
    fun loadSent(peer: String? = null): List<SentItem> = db.keys(T_SENT).mapNotNull { mid ->
        runCatching {
            val v = value(T_SENT, mid) ?: return@runCatching null
            val r = ByteReader(v)
            val p = r.str(StrKind.UID, 64)
            // The peer field is decoded first, so other peers' entries are dropped before the rest
            // of the frame is read; a null peer returns all entries, ordered by seq.
            if (peer != null && p != peer) return@runCatching null
            SentItem(mid, p, r.str(StrKind.ASCII, 64), r.u64(), r.u64(), r.blob(65535), r.u8()).also { r.done() }
        }.getOrNull()
    }.sortedBy { it.seq }

    /**
     * These strings name the tables in the database; changing one makes loads look in a table the
     * earlier puts did not write to.
     */
    companion object {
        const val T_DL = "dl_versions"
        const val T_EPOCHS = "epochs"
        const val T_KV = "kv"
        const val T_OUTBOX = "outbox"
        const val T_QUEUE = "queue"
        const val T_SENT = "sent_log"
    }
}
