package com.telriRen.gov.np.core.nc2app

import android.util.Log
import com.telriRen.gov.np.core.nc2.Ack
import com.telriRen.gov.np.core.nc2.Body
import com.telriRen.gov.np.core.nc2.DLStore
import com.telriRen.gov.np.core.nc2.Envelope
import com.telriRen.gov.np.core.nc2.Hdr
import com.telriRen.gov.np.core.nc2.Payload
import com.telriRen.gov.np.core.nc2.ReasonCodes
import com.telriRen.gov.np.core.nc2.Row
import com.telriRen.gov.np.core.nc2.hex
import org.json.JSONArray
import org.json.JSONObject

object Nc2 {
    private var store: Nc2Store? = null
    private var me = ""
    private val dls = HashMap<String, DLStore>()
    internal val convMap = HashMap<String, LinkedHashMap<String, Nc2Msg>>()
    private val rcptOf = HashMap<String, String>()

    private class Handled(val ack: Ack?, val receiptFor: Pair<String, ByteArray>?)

    // --- content application --------------------------------------------------

    private fun applyContentLocked(
        peer: String, outgoing: Boolean, mid: ByteArray, id: String, seq: Long,
        ts: Long, p: Payload, from: String, tick: Nc2Msg.Tick,
        note: String?, level: Nc2Msg.Level?
    ) {
        when (val b = p.body) {
            is Body.Text -> {
                val mh = mid.hex()
                val keep = convMap[peer]?.get(mh)
                // Never lower the tick: a receipt applied before this content is re-applied must
                // keep its Delivered or Read state.
                val keptTick = if (keep != null && keep.tick.ordinal > tick.ordinal) keep.tick else tick
                upsertLocked(peer, Nc2Msg(
                    key = mh, id = id, seq = seq, peer = peer, outgoing = outgoing,
                    ts = ts, text = b.text, atts = b.atts, loc = b.loc,
                    level = level, note = note, tick = keptTick,
                    reactions = keep?.reactions ?: emptyList(),
                    edited = keep?.edited ?: false, deleted = keep?.deleted ?: false,
                    replyToKey = b.reply?.hex()))
            }
            is Body.React -> mutateLocked(peer, b.ref.hex()) { m ->
                if (b.op == 1) m.copy(reactions = if (m.reactions.contains(b.emoji to from)) m.reactions else m.reactions + (b.emoji to from))
                else m.copy(reactions = m.reactions - (b.emoji to from))
            }
            is Body.Edit -> mutateLocked(peer, b.ref.hex()) { it.copy(text = b.text, edited = true) }
            is Body.Delete -> mutateLocked(peer, b.ref.hex()) { it.copy(text = "", atts = emptyList(), loc = null, deleted = true) }
            is Body.Receipt -> if (from != me) {
                // Only receipts sent by someone other than me reach here. Each listed mid that is
                // not in the conversation is left alone.
                b.mids.forEach { rm ->
                    mutateLocked(peer, rm.hex()) { m ->
                        val t = if (b.kind == 2) Nc2Msg.Tick.Read else Nc2Msg.Tick.Delivered
                        // Receipts only move an outgoing message's tick forward, so a late
                        // Delivered cannot overwrite Read.
                        if (m.outgoing && t.ordinal > m.tick.ordinal) m.copy(tick = t) else m
                    }
                }
                store?.let { s ->
                    s.loadSent(peer).forEach { si ->
                        val lvl = if (b.kind == 2) 2 else 1
                        // The stored sent level only rises (1 = delivered, 2 = read), so the sent
                        // item is rewritten just on an upgrade.
                        if (b.mids.any { it contentEquals si.mid } && lvl > si.delivered)
                            s.putSent(SentItem(si.mid, si.peer, si.id, si.seq, si.ts, si.payload, lvl))
                    }
                }
            }
        }
    }

    // --- row parsing ----------------------------------------------------------

    private fun parseRows(a: JSONArray?, live: Boolean, helloCursor: Long = Long.MAX_VALUE): List<Row> {
        if (a == null) return emptyList()
        val out = ArrayList<Row>()
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            parseRow(o, live, helloCursor)?.let { out.add(it) }
        }
        return out
    }

    /**
     * Any missing or malformed field makes the row null, and parseRows drops it instead of failing
     * the whole batch.
     */
    private fun parseRow(o: JSONObject, live: Boolean, helloCursor: Long = Long.MAX_VALUE): Row? = runCatching {
        val seq = o.getLong("seq"); val hw = o.optJSONArray("hw")
        val id = o.getString("id"); val sts = o.getLong("ts")
        val frm = o.getString("from"); val fd = unb64(o.getString("fd"))
        val to = listOf(o.getString("to")); val env = unb64(o.getString("env"))
        // A JSON null or an empty string both mean no key.
        val key = if (o.isNull("key")) null else o.optString("key").ifEmpty { null }?.let { unb64(it) }
        val heads = if (hw == null) emptyList() else List(hw.length()) { unb64(hw.getString(it)) }
        // A row counts as live only past the hello cursor; with the default cursor of
        // Long.MAX_VALUE it is never live.
        val row = Row(id, seq, sts, frm, fd, to, env, key, heads, live && seq > helloCursor)
        // optString stores "" when the row has no rcpt field.
        rcptOf[row.id] = o.optString("rcpt")
        row
    }.getOrNull()

    /**
     * Null means the failure is shown as nothing at all.
     */
    private fun placeholderFor(code: String): Pair<Nc2Msg.Level, String>? = when (code) {
        "REPLAY", "REF_UNKNOWN", "CTL_UNAUTHORISED" -> null
        "WRONG_DEVICE", "SPK_UNKNOWN", "NO_KEY_FOR_DEVICE" -> Nc2Msg.Level.Grey to "This device was offline too long to receive this message"
        "HK_EPOCH_MISSING", "DL_UNKNOWN_VERSION" -> Nc2Msg.Level.Grey to "Syncing…"
        "UNSUPPORTED_VERSION", "PAYLOAD_TYPE", "UNSUPPORTED_PHASE" -> Nc2Msg.Level.Grey to "Update the app to read this message"
        "BEFORE_HF" -> Nc2Msg.Level.Grey to "Sent before this device was linked"
        "UNKNOWN_SENDER_DEVICE" -> Nc2Msg.Level.Red to "Couldn't verify the sender's device. Message hidden"
        "DSEQ_EQUIVOCATION" -> Nc2Msg.Level.Red to "This device sent conflicting messages"
        else -> when (ReasonCodes.uiClass(code)) {
            ReasonCodes.UiClass.IGNORE, ReasonCodes.UiClass.DL -> null
            ReasonCodes.UiClass.GREY -> Nc2Msg.Level.Grey to "Syncing…"
            ReasonCodes.UiClass.UPDATE -> Nc2Msg.Level.Grey to "Update the app to read this message"
            else -> Nc2Msg.Level.Red to "This message failed verification and was hidden"
        }
    }

    /** Process [rows] in order, then send the collected acks together and, if asked, schedule receipts per peer. */
    private suspend fun processRowsLocked(rows: List<Row>, receipts: Boolean) {
        val acks = ArrayList<Ack>()
        val rcptByPeer = HashMap<String, MutableList<ByteArray>>()
        for (row in rows) {
            // A row that throws is not acked. It leaves a red "QUARANTINED" placeholder keyed by
            // row id, so its crash is still visible in the conversation.
            val h = runCatching { handleRowLocked(row) }.getOrElse { e ->
                Log.w("NC2", "row ${row.id} crashed: ${e.message}")
                // For my own rows the peer is the first recipient, otherwise the sender. A row
                // from me to me gets no placeholder.
                val peer = if (row.frm == me) row.to.firstOrNull() else row.frm
                if (peer != null && peer != me) {
                    upsertLocked(peer, Nc2Msg(
                        key = "row:${row.id}", id = row.id, seq = row.seq, peer = peer,
                        outgoing = row.frm == me, ts = row.serverTs,
                        text = "This message failed verification and was hidden",
                        level = Nc2Msg.Level.Red, reason = "QUARANTINED", kind = Nc2Msg.Kind.Placeholder))
                }
                null
            }
            if (h == null) continue
            h.ack?.let { acks.add(it) }
            h.receiptFor?.let { (peer, mid) -> rcptByPeer.getOrPut(peer) { ArrayList() } += mid }
        }
        // Acks go out once for the whole batch, after every row has been applied.
        if (acks.isNotEmpty()) sendAcks(acks)
        if (receipts) rcptByPeer.forEach { (peer, mids) -> scheduleReceipt(peer, mids) }
    }

    // --- head prefetch (refresh users whose DL version is not stored) --------

    private suspend fun prefetchHeadsLocked(row: Row) {
        try {
            val env = Envelope.decodeEnv(row.env)
            val hdr = Hdr.decode(env.hdrBytes)
            // A head is missing when its user's DL store lacks that version. Decode failures are
            // ignored, so processing goes on.
            val missing = hdr.heads.filter { dls[it.user]?.byVer?.get(it.ver) == null }
            if (missing.isNotEmpty()) refreshUsersLocked(missing.map { it.user })
        } catch (_: Throwable) {}
    }

}
