package com.telriRen.gov.np.core.nc2app

import android.util.Log
import com.telriRen.gov.np.core.nc2.Attachment
import com.telriRen.gov.np.core.nc2.Body
import com.telriRen.gov.np.core.nc2.Ext
import com.telriRen.gov.np.core.nc2.Location
import com.telriRen.gov.np.core.nc2.Payload
import com.telriRen.gov.np.core.nc2.Payloads
import com.telriRen.gov.np.core.nc2.Prim
import com.telriRen.gov.np.core.nc2.hex
import com.telriRen.gov.np.core.nc2.unhex
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Nc2 {

  private var store: Nc2Store? = null
  private val peers = MutableStateFlow<Map<String, Nc2PeerState>>(emptyMap())
  private var me = ""
  private val mutex = Mutex()
  private val keyViews = HashMap<String, PeerKeys>()

  private val rtcListeners = ConcurrentHashMap<Any, (String, ByteArray, Body.RtcSignal) -> Unit>()

  fun onRtc(cb: (String, ByteArray, Body.RtcSignal) -> Unit): () -> Unit {
    // A fresh key per call lets the same callback be registered twice, and each returned lambda
    // removes only its own entry.
    val key = Any()
    rtcListeners[key] = cb
    return { rtcListeners.remove(key) }
  }

  // Signal-only: no message row, no tick.
  suspend fun sendRtc(peer: String, signal: Body.RtcSignal): SendResult =
    sendPayload(peer, Payloads.encode(Payload(16, signal)),
      emptyList(), echo = false)

  // ---- conversation ops → wire bodies → Payloads.encode → sendPayload ----

  suspend fun sendText(
    peer: String, text: String, atts: List<Attachment> = emptyList(),
    files: List<String> = emptyList(), loc: Location? = null, reply: String? = null,
  ): SendResult {
    // A reply key is kept only when it is exactly 32 hex characters (16 bytes); anything else, or
    // bad hex, silently sends without a reply reference.
    val replyTo = reply?.let { r -> if (r.length == 32) r else null }?.let { runCatching { unhex(it) }.getOrNull() }
    val body = Body.Text(text, replyTo, emptyList(), atts, loc)
    return sendPayload(peer, Payloads.encode(Payload(1, body)), files, echo = true)
  }

  suspend fun unsend(peer: String, refKey: String): SendResult =
    sendPayload(peer, Payloads.encode(Payload(4,
      Body.Delete(unhex(refKey)))), emptyList(), echo = true)

  /**
   * add maps to 1 and removal to 2.
   */
  suspend fun react(peer: String, refKey: String, emoji: String, add: Boolean): SendResult =
    sendPayload(peer, Payloads.encode(Payload(2,
      Body.React(unhex(refKey), emoji, if (add) 1 else 2))), emptyList(), echo = true)

  // ---- queue or seal and post one plaintext payload for a peer ----

  suspend fun sendPayload(
    peer: String, content: ByteArray, files: List<String>, echo: Boolean,
  ): SendResult {
    if (!isActive()) return SendResult.Failed("Set up secure messaging on this phone first")
    val payload = Payloads.decode(content)
    // withLock is inline, so the returns inside leave sendPayload directly while still releasing
    // the mutex; it is held across the key refresh.
    val (mid, res) = mutex.withLock {
      val store = this.store ?: return SendResult.Failed("Secure storage is unavailable")
      // Resolve keys first (network-capable, throws on failure).
      try {
        refreshUsersLocked(listOf(me, peer))
        updatePeer(peer) { it.copy(unreachable = false) }
      } catch (e: Nc2HttpException) {
        // Only not_connected marks the peer unreachable; a successful refresh clears the flag.
        if (e.err == "not_connected") {
          updatePeer(peer) { it.copy(unreachable = true) }
          return SendResult.Failed("not_connected")
        }
        return SendResult.Failed("Couldn't send securely. Tap to retry")
      } catch (e: Throwable) { return SendResult.Failed("Couldn't send securely. Tap to retry") }
      val v = keyViews[peer]
      val dlPub = v?.store?.head
      if (dlPub == null) {
        if (payload.type == 1) {
          // Text waits in the queue until the peer has published its keys.
          val qid = Prim.random(16)
          store.putQueue(QueueItem(qid, peer, serverNow(), content, files))
          if (echo) applyContentLocked(peer, true, qid, "", 0, serverNow(), payload,
            me, Nc2Msg.Tick.Queued)
          queueCountLocked(peer)
          return SendResult.Queued
        }
        return SendResult.Failed("no_dl")
      }
      // While paused, only payloads of type 5 go out.
      val ls = peers.value[peer]
      if (ls?.paused == true && payload.type != 5) return SendResult.Paused
      val cid = Nc2Plan.dmCid(me, peer).let { Nc2Plan.cidKey(1, it) }
      val dseq = reserveDseq(cid)
      val (bytes, wiped) = withSkipped(content, cid)
      // The burn record is cleared once the marker has been added to an outgoing payload.
      if (wiped) store.delKv("burn:${hex(cid)}")
      val mid = Prim.random(16)
      // The outbox row is written before sealing, so it stays stored even if sealing throws.
      store.putOutbox(OutboxItem(mid, peer, dseq, bytes, files))
      if (echo) applyContentLocked(peer, true, mid, "", 0, serverNow(), payload, me, Nc2Msg.Tick.Sending)
      val result = try {
        sealAndPostLocked(OutboxItem(mid, peer, dseq, bytes, files), echo)
      } catch (e: Throwable) {
        Log.w("NC2", "send failed: ${e.message}")
        SendResult.Failed("Couldn't send securely. Tap to retry")
      }
      mid to result
    }
    // An echoed message that failed to send is marked failed under a fresh lock.
    if (!echo || res !is SendResult.Failed) return res
    // Early Failed results return from inside the first lock and never reach here, so mid always
    // names a row written to the outbox.
    mutex.withLock {
      mutateLocked(peer, hex(mid)) { it.copy(tick = Nc2Msg.Tick.Failed, failReason = failReasonOf(res)) }
    }
    return res
  }

  /** Inserts a skipped-sequence marker when sequences were burned for this conversation. */
  private fun withSkipped(
    content: ByteArray, cid: ByteArray,
  ): Pair<ByteArray, Boolean> {
    val lost = burned(cid)
    if (lost.isEmpty()) return content to false
    val payload = Payloads.decode(content)
    // Any existing Skipped entry is dropped first, so the payload carries exactly one.
    val ext = payload.ext.filter { it !is Ext.Skipped }.toMutableList()
    ext.add(Ext.Skipped(lost))
    // Ext entries are kept sorted by tag.
    return Payloads.encode(Payload(payload.type, payload.body, ext.sortedBy { it.tag })) to true
  }

}
