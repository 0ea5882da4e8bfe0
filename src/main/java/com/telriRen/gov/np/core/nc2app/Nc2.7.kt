package com.telriRen.gov.np.core.nc2app

import com.telriRen.gov.np.core.nc2.Ack
import com.telriRen.gov.np.core.nc2.Body
import com.telriRen.gov.np.core.nc2.DLStore
import com.telriRen.gov.np.core.nc2.DeviceKeys
import com.telriRen.gov.np.core.nc2.History
import com.telriRen.gov.np.core.nc2.Nc2Exception
import com.telriRen.gov.np.core.nc2.Payload
import com.telriRen.gov.np.core.nc2.Payloads
import com.telriRen.gov.np.core.nc2.R
import com.telriRen.gov.np.core.nc2.Receive
import com.telriRen.gov.np.core.nc2.Receiver
import com.telriRen.gov.np.core.nc2.Row
import com.telriRen.gov.np.core.nc2.W
import com.telriRen.gov.np.core.nc2.hex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object Nc2 {
    private var dk: DeviceKeys? = null
    private var rc: Receiver? = null

    @Volatile
    private var socket: WebSocket? = null
    private var store: Nc2Store? = null

    val status: MutableStateFlow<Status> = MutableStateFlow(Status(Phase.Off))

    private var me = ""

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val dls = HashMap<String, DLStore>()

    // requester device hex -> server time of the last answered hk request
    private val hkReqAnswered = HashMap<String, Long>()

    private val rtcListeners = ConcurrentHashMap<Any, (peer: String, dev: ByteArray, Body.RtcSignal) -> Unit>()
    private val appDataListeners = ConcurrentHashMap<Any, (dev: ByteArray, kind: String, data: ByteArray) -> Unit>()

    private class Handled(val ack: Ack, val receiptFor: Pair<String, ByteArray>?)

    /** Opens one inbound row, applies its body and returns the ack plus the (peer, mid) a read receipt is due for. */
    private suspend fun handleRowLocked(row: Row): Handled? {
        val ownDk = dk ?: return null
        val rcv = rc ?: return null
        // our own device's echo
        if (row.frm == me && row.fd.contentEquals(ownDk.id)) return null
        // For our own rows (sent from any of our devices) the conversation is the first recipient,
        // or ourselves when there is none; otherwise it is the sender.
        val cid = if (row.frm == me) row.to.firstOrNull() ?: me else row.frm
        prefetchHeadsLocked(row)
        val o = try {
            Receive.openEnvelope(rcv, row)
        } catch (e: Nc2Exception) {
            for (n in e.alarms) ownNoticeFor(n)
            // Failures in our own self-conversation get no placeholder.
            if (cid != me) {
                val ph = placeholderFor(e.code)
                if (ph != null) {
                    val (level, cause) = ph
                    val msg = Nc2Msg("row:${row.id}", row.id, row.seq, cid, row.frm == me, row.serverTs, cause,
                        kind = Nc2Msg.Kind.Placeholder, level = level, code = e.code)
                    upsertLocked(cid, msg)
                }
            }
            // A row that fails to open yields no Handled, so no ack and no receipt come from it.
            return null
        }
        for (n in o.alarms) ownNoticeFor(n)
        if (o.status == "not_addressed") {
            // Rows not meant for this device are acked but their body is never applied.
            return Handled(Receive.makeAck(rcv, row, o), null)
        }
        val p = o.payload ?: return Handled(Receive.makeAck(rcv, row, o), null)
        val fz = when (o.status) {
            "amber" -> "Sent from a device later removed; time not verifiable"
            "out_of_order" -> "Arrived out of order"
            else -> null
        }
        val fl = if (fz != null) Nc2Msg.Level.Amber else Nc2Msg.Level.None
        var receiptFor: Pair<String, ByteArray>? = null
        when (val body = p.body) {
            is Body.Text -> {
                // With "pending_ref" the content is not applied yet, but the row is still acked
                // and a text still earns a receipt.
                if (o.status != "pending_ref") applyContentLocked(cid, o.hdr.frm == me, o.hdr.mid, row.id, row.seq, o.hdr.ts, p, o.hdr.frm, formatWarn = fz, fogLevel = fl)
                // Receipts go only for texts from other users, never for our own.
                if (o.hdr.frm != me) receiptFor = cid to o.hdr.mid
            }
            is Body.React, is Body.Edit, is Body.Delete, is Body.Receipt -> if (o.status != "pending_ref") applyContentLocked(cid, o.hdr.frm == me, o.hdr.mid, row.id, row.seq, o.hdr.ts, p, o.hdr.frm, formatWarn = fz, fogLevel = fl)
            is Body.RtcSignal -> {
                // delivered live to listeners only; signals from our own devices are ignored
                if (o.hdr.frm != me) rtcListeners.values.forEach {
                    // A throwing listener is caught so the other listeners and the ack still run.
                    runCatching { it(o.hdr.frm, o.hdr.fd, body) }
                }
            }
            is Body.Hk -> {
                for (e in body.epochs) {
                    // Keyed by epoch hex, so a repeated epoch replaces the earlier entry.
                    rcv.epochs[hex(e.ep)] = e
                    store?.putEpoch(e)
                }
            }
            is Body.HkReq -> {
                answerHkReqLocked(o.hdr.fd)
            }
            is Body.AppData -> {
                // app data is only accepted from our own devices
                if (o.hdr.frm == me) {
                    appDataListeners.values.forEach {
                        runCatching { it(o.hdr.fd, body.kind, body.data) }
                    }
                }
            }
            is Body.DlHead -> {
                runCatching { refreshUsersLocked(listOf(body.user)) }
            }
            else -> {}
        }
        if (o.gaps.isNotEmpty()) {
            if (cid != me) {
                val cnt = o.gaps.size
                // The id holds device and dseq, so the notice for one gap is upserted, not
                // duplicated; seq - 1 places it just before this row.
                upsertLocked(cid, Nc2Msg("gap:${hex(o.hdr.fd)}:${o.hdr.dseq}", "", row.seq - 1, cid, false, o.hdr.ts,
                    if (cnt == 1) "1 message from one of their devices did not arrive"
                    else "$cnt messages from one of their devices did not arrive",
                    kind = Nc2Msg.Kind.System, level = Nc2Msg.Level.Amber))
            }
        }
        return Handled(Receive.makeAck(rcv, row, o), receiptFor)
    }

    private fun ownNoticeFor(name: String) {
        when (name) {
            "OWN_DL_CONFLICT_CLAIM", "OWN_DL_UNSERVED_CLAIM" ->
                addAlarm(Nc2Alarm("claim", false, "A contact's app sees a different list of your devices"))
            "OWN_STALE_DL" ->
                addAlarm(Nc2Alarm("stale", false, "A contact is using an outdated list of your devices"))
            "OWN_STALE_DL_RED" ->
                addAlarm(Nc2Alarm("stale_red", true, "A contact is using an outdated list of your devices", "devices"))
            "OWN_EXCLUDED" -> {
                addAlarm(Nc2Alarm("excluded", false, "A contact's app could not deliver to this device"))
                scope.launch { ownNoticeForExcluded() }
            }
            "OWN_GHOST_DEVICE", "OWN_DL_FORK", "OWN_DL_UNSERVED" ->
                addAlarm(Nc2Alarm("intercept", true, "Someone may be intercepting your messages", "devices"))
        }
    }

    private fun sendAcks(acks: List<Ack>) {
        val ws = socket ?: return
        // sent in batches of at most 200 acks per frame
        for (chunk in acks.chunked(200)) {
            val arr = JSONArray()
            chunk.forEach { ack -> arr.put(JSONObject().put("id", ack.id)
                .put("hw", ack.hw?.let { b64(it) } ?: JSONObject.NULL)
                .put("hw_ok", ack.hwOk)) }
            ws.send(JSONObject().put("type", "ack2").put("acks", arr).toString())
        }
    }

    private fun scheduleReceipt(cid: String, mids: List<ByteArray>) {
        scope.launch { receiptTask(mids, cid) }
    }

    /** Answers a device's hk request with our epochs for it; only approvers answer, at most once an hour per requester. */
    private suspend fun answerHkReqLocked(fd: ByteArray) {
        val myDk = dk ?: return
        val dl = dls[me]?.head?.dl ?: return
        if (dl.dev(myDk.id)?.approver != true) return   // not approver
        val requester = dl.dev(fd) ?: return
        // An unseen requester reads as time 0, so its first request passes the one-hour check.
        if (serverNow() - (hkReqAnswered[hex(fd)] ?: 0L) < 3_600_000L) return
        // The time is recorded before the rc check and the send, so a request that sends nothing
        // still starts the hour.
        hkReqAnswered[hex(fd)] = serverNow()
        val rcv = rc ?: return
        // Only the last 64 epochs are sent.
        val epochs = History.epochsForDevice(rcv.epochs.values, requester.hf).takeLast(64)
        if (epochs.isNotEmpty()) sendHkLocked(fd, epochs)
    }

    /** Only the reasons the user is told about are passed on. */
    private fun failReasonOf(r: SendResult): String? = when (val reason = (r as? SendResult.Failed)?.reason) {
        "rate_limited", "too_long" -> reason
        else -> null
    }

    /** Flag bits: 2 = keep out of history, 1 = silent. */
    private fun flagsFor(p: Payload): Int {
        // Throws if the payload type has no policy entry.
        val policy = Payloads.POLICY.getValue(p.type)
        val flags = if (policy.nohist) 2 else 0
        if (policy.silent == "req") return flags or 1
        // "ice" is silent only for op 3 rtc signals
        if (policy.silent == "ice" && (p.body as? Body.RtcSignal)?.op == 3) return flags or 1
        return flags
    }

    private fun burned(gc: ByteArray): MutableList<Long> {
        val kv = store ?: return mutableListOf()
        val b = kv.kv("burn:${hex(gc)}") ?: return mutableListOf()
        // Unreadable data gives an empty list rather than an error; at most 64 entries are read.
        return try { val r = R(b); MutableList(r.count(64)) { r.u64() } } catch (_: Throwable) { mutableListOf() }
    }

    private fun burn(gc: ByteArray, dseq: Long) {
        // Merged, deduplicated and sorted, keeping the 64 largest: stored 1..64 plus 70 drops 1.
        val b = (burned(gc) + dseq).distinct().sorted().takeLast(64)
        val w = W().count(b.size, 64)
        b.forEach { w.u64(it) }
        store?.putKv("burn:${hex(gc)}", w.done())
    }

    private fun reserveDseq(gc: ByteArray): Long {
        val kv = store ?: error("no store")
        val k = "dseq:${hex(gc)}"
        // Values below 1 are raised to 1, so the first reservation returns 1 and stores 2.
        val n = maxOf(1L, kv.kvLong(k, 1L))
        // The next value is stored before this one is returned, so a number is never handed out
        // twice.
        kv.putKvLong(k, n + 1)
        return n
    }
}
