package com.telriRen.gov.np.core.nc2app

import android.util.Log
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.nc2.Body
import com.telriRen.gov.np.core.nc2.DLStore
import com.telriRen.gov.np.core.nc2.DeviceKeys
import com.telriRen.gov.np.core.nc2.Envelope
import com.telriRen.gov.np.core.nc2.History
import com.telriRen.gov.np.core.nc2.Nc2Exception
import com.telriRen.gov.np.core.nc2.Payloads
import com.telriRen.gov.np.core.nc2.Prim
import com.telriRen.gov.np.core.nc2.Receiver
import com.telriRen.gov.np.core.nc2.Statements
import com.telriRen.gov.np.core.nc2.hex
import org.json.JSONArray
import org.json.JSONObject

object Nc2 {
    private var dk: DeviceKeys? = null
    private var store: Nc2Store? = null
    private var me = ""
    private var rc: Receiver? = null
    private val dls = HashMap<String, DLStore>()              // user -> device list store
    private val keyViews = HashMap<String, PeerKeys>()

    private var receiptPub: ByteArray? = null

    private suspend fun sealAndPostLocked(o: OutboxItem, echo: Boolean): SendResult {
        val k  = dk ?: return SendResult.Failed("no keys")
        val ns = store ?: return SendResult.Failed("no store")
        val payload = Payloads.decode(o.payload)
        val backoff = longArrayOf(200, 1000, 3000)
        var attempt = 0
        while (true) {
            // The key views are read inside the loop because refreshUsersLocked may replace them
            // between attempts.
            val mine = keyViews[me] ?: return SendResult.Failed("no keys")
            val theirs = keyViews[o.peer] ?: return SendResult.Failed("no keys")  // outbox item is kept
            val plan = Nc2Plan.dm(
                me, k.id, mine, theirs, o.mid, serverNow(), o.dseq, flagsFor(payload),
                serverNow(), System.currentTimeMillis())
            // Online: one of the plan's target devices is in the recipient's head device list.
            val online = theirs.store.head?.dl?.ids().orEmpty()
                .any { it in plan.targets.map { t -> hex(t.dev) } }
            if (!online) {
                updatePeer(o.peer) { it.copy(offline = true) }
                return SendResult.WaitingOnline           // item stays queued
            }
            updatePeer(o.peer) { it.copy(offline = false) }
            // History epochs are left out when the header sets nohist.
            val eps = if (plan.header.nohist) null
                      else History.writeEpoch(rc?.epochs?.values ?: emptyList(), dls[me]?.lastRemovalVer() ?: 0L)
            val env = try { Envelope.seal(k, plan.header, o.payload, plan.targets, eps) }
                      catch (e: Nc2Exception) {
                          Log.w("NC2", "seal failed: ${e.code} ${e.detail}")
                          // A seal failure drops the outbox item and burns its dseq, so that
                          // sequence number is never sent again.
                          ns.delOutbox(o.mid)
                          burn(Nc2Plan.cidKey(1, Nc2Plan.dmCid(me, o.peer)), o.dseq)
                          return SendResult.Failed("Couldn't send securely. Tap to retry")
                      }
            val keysArr = JSONArray().apply {
                // The wraps go out in sorted key order, so the array order does not depend on map
                // iteration.
                env.wraps.toSortedMap().values.forEach { put(b64(it)) }
            }
            val filesArr = JSONArray().apply { o.files.forEach { put(it) } }
            val body = JSONObject()
                .put("to", o.peer).put("cmid", b64(o.mid))
                .put("env", b64(env.env)).put("keys", keysArr)
                .put("hw", env.hw?.let { b64(it) } ?: JSONObject.NULL)
                .put("files", filesArr).put("prio", false)
            val response = Api.v2("POST", "/v2/messages", body.toString())
            val code = response.code
            val txt = response.body
            // A blank or non-JSON body becomes an empty object, which reads as ok=false and
            // err="".
            val j = try { JSONObject(txt.ifBlank { "{}" }) } catch (_: Throwable) { JSONObject() }
            val err = j.optString("err")
            // A 409 "dup" means the relay already holds this cmid, so it counts as stored. No
            // receipt is checked for it.
            if ((code in 200..299 && j.optBoolean("ok")) || (code == 409 && err == "dup")) {
                val sid = j.optString("id"); val sseq = j.optLong("seq", 0); val sts = j.optLong("ts", serverNow())
                val rcptOk = if (code != 409)
                    verifyReceipt(sid, sseq, sts, env.env, j.optString("rcpt")) else true
                ns.delOutbox(o.mid)
                // Only payload types 0x01 to 0x04 are kept as sent items.
                if (payload.type in setOf(0x01, 0x02, 0x03, 0x04))
                    ns.putSent(SentItem(
                        o.mid, o.peer, sid, sseq, sts, o.payload, 0))
                if (echo) {
                    val txtBody = payload.body
                    if (txtBody is Body.Text)
                        mutateLocked(o.peer, hex(o.mid)) {
                            it.copy(serverId = sid, serverSeq = sseq,
                                tick = if (rcptOk) Nc2Msg.Tick.Stored else Nc2Msg.Tick.Sending)
                        }
                    else applyContentLocked(o.peer, true, o.mid, sid, sseq, sts, payload, me)
                }
                return SendResult.Stored(sid)
            }
            // A stale_devices answer is retried at most three times, after 200, 1000 and 3000 ms.
            // Each pass rebuilds the plan and reseals from fresh key views. A fourth stale answer
            // falls through to the failure below.
            if (code == 409 && err == "stale_devices" && attempt < backoff.size) {
                kotlinx.coroutines.delay(backoff[attempt])
                val users = hashSetOf(me, o.peer)
                // Users named in the relay's "heads" are refreshed along with both parties.
                j.optJSONArray("heads")?.let { hs ->
                    for (i in 0 until hs.length()) users.add(hs.getJSONObject(i).getString("user")) }
                // A failed refresh is ignored, so the retry runs on the previous key views.
                try { refreshUsersLocked(users) } catch (_: Throwable) {}
                attempt++; continue
            }
            if (code == 409 && err == "stale_devices") {
                return SendResult.Failed("Couldn't send securely. Tap to retry")
            }
            // On 429 the outbox item and its dseq are both kept.
            if (code == 429) return SendResult.Failed("rate_limited")
            if (code < 500 && code != 0) {
                // Any other answer below 500 drops the outbox item and burns its dseq;
                // a 5xx or a missing response leaves both in place.
                ns.delOutbox(o.mid)
                burn(Nc2Plan.cidKey(1, Nc2Plan.dmCid(me, o.peer)), o.dseq)
                if (err == "not_connected") updatePeer(o.peer) { it.copy(notConnected = true) }
                return when {
                    code == 413 || err == "too_large" -> SendResult.Failed("too_long")
                    err == "not_connected" -> SendResult.Failed("not_connected")
                    else -> SendResult.Failed("Couldn't send securely")
                }
            }
            return SendResult.Failed("Couldn't send securely. Tap to retry")  // 5xx or no response
        }
    }

    /** Checks the relay's store receipt over id/seq/ts and the envelope hash;
     *  false when no receipt key is known or the receipt is missing. */
    private fun verifyReceipt(id: String, seq: Long, ts: Long, env: ByteArray, rcpt: String): Boolean {
        val rp = receiptPub ?: return false
        if (rcpt.isEmpty() || id.isEmpty()) return false
        return try {
            Prim.verify(rp, Statements.receiptMsg(id, seq, ts, Envelope.envHash(env)), unb64(rcpt))
        } catch (_: Throwable) { false }
    }
}
