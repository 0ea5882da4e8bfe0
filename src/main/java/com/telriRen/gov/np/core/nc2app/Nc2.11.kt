package com.telriRen.gov.np.core.nc2app

import android.util.Log
import com.telriRen.gov.np.core.nc2.Body
import com.telriRen.gov.np.core.nc2.DLStore
import com.telriRen.gov.np.core.nc2.DeviceKeys
import com.telriRen.gov.np.core.nc2.Envelope
import com.telriRen.gov.np.core.nc2.Epoch
import com.telriRen.gov.np.core.nc2.Payload
import com.telriRen.gov.np.core.nc2.Payloads
import com.telriRen.gov.np.core.nc2.Prim
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object Nc2 {
  private var dk: DeviceKeys? = null
  fun myDeviceId(): ByteArray? = dk?.id?.copyOf()
  private var me = ""
  private val mutex = Mutex()
  private val dls = HashMap<String, DLStore>()
  private val keyViews = HashMap<String, PeerKeys>()
  /**
   * Each registration gets a fresh Any() key, so registering the same callback twice gives two
   * entries that are removed independently.
   */
  private val appDataListeners = ConcurrentHashMap<Any, (ByteArray, String, ByteArray) -> Unit>()
  fun onAppData(cb: (ByteArray, String, ByteArray) -> Unit): () -> Unit {
    val k = Any()
    appDataListeners[k] = cb
    return { appDataListeners.remove(k) }
  }
  fun otherOwnDeviceCount(): Int {
    val keys = dk ?: return 0
    val head = dls[me]?.head ?: return 0
    // Counts devices in our own head device list other than this one; 0 when keys or the head are
    // missing.
    return head.dl.devices.count { !it.id.contentEquals(keys.id) }
  }
  suspend fun sendAppData(kind: String, data: ByteArray, onlyDevice: ByteArray? = null): Int {
    if (!isActive()) return 0
    // Any exception inside the lock is logged and reported as 0 devices reached.
    return try { mutex.withLock {
      val keys = dk ?: return 0
      // Refreshes our own user before reading keyViews[me], so the device list is current.
      refreshUsersLocked(listOf(me))
      val mine = keyViews[me] ?: return 0
      val head = mine.store.head ?: return 0
      val inner = Payloads.encode(Payload(48, Body.AppData(kind, data)))
      var n = 0
      for (d in head.dl.devices) {
        if (d.id.contentEquals(keys.id)) continue
        if (onlyDevice != null && !d.id.contentEquals(onlyDevice)) continue
        // Only successful POSTs are counted, so the result can be lower than the number of devices
        // tried.
        if (sendDirectedLocked(mine, d.id, inner, "APP_DATA")) n++
      }
      n
    } } catch (e: Throwable) { Log.w("NC2", "APP_DATA send failed: ${e.message}"); 0 }
  }
  /**
   * Called from sendAppData while mutex is held.
   */
  private suspend fun sendDirectedLocked(mine: PeerKeys, forDev: ByteArray, payload: ByteArray, what: String): Boolean {
    val keys = dk ?: return false
    val dseq = reserveDseq(Nc2Plan.cidKey(4, listOf(me)))
    val cmid = Prim.random(16)
    val plan = Nc2Plan.directed(me, keys.id, mine, forDev, cmid, serverNow(), dseq, serverNow(), System.currentTimeMillis()) ?: return false
    val s = Envelope.seal(keys, plan.header, payload, plan.targets, null)
    val keysArr = JSONArray()
    // Sorting by map key keeps the order of the keys array deterministic.
    s.wraps.toSortedMap().values.forEach { keysArr.put(b64(it)) }
    val body = JSONObject().put("to", me).put("cmid", b64(cmid)).put("env", b64(s.env))
      .put("keys", keysArr).put("hw", JSONObject.NULL).put("files", JSONArray()).put("prio", false)
    return try { http("POST", "/v2/messages", body); true } catch (e: Throwable) { Log.w("NC2", "$what send failed: ${e.message}"); false }
  }
  /** Sends our key history (last 64 epochs) to [forDev]. */
  internal suspend fun sendHkLocked(forDev: ByteArray, epochs: List<Epoch>) {
    val keys = dk ?: return
    val mine = keyViews[me] ?: run { refreshUsersLocked(listOf(me)); keyViews[me] ?: return }
    // Sorts by Epoch.ORDER and keeps the last 64; fewer epochs are all sent.
    val body = Payloads.encode(Payload(32, Body.Hk(forDev, epochs.sortedWith(Epoch.ORDER).takeLast(64))))
    val dseq = reserveDseq(Nc2Plan.cidKey(4, listOf(me)))
    val cmid = Prim.random(16)
    val plan = Nc2Plan.directed(me, keys.id, mine, forDev, cmid, serverNow(), dseq, serverNow(), System.currentTimeMillis()) ?: return
    val s = Envelope.seal(keys, plan.header, body, plan.targets, null)
    val keysArr = JSONArray()
    s.wraps.toSortedMap().values.forEach { keysArr.put(b64(it)) }
    val reqBody = JSONObject().put("to", me).put("cmid", b64(cmid)).put("env", b64(s.env))
      .put("keys", keysArr).put("hw", JSONObject.NULL).put("files", JSONArray()).put("prio", false)
    // Failures are only logged; the caller gets no result.
    try { http("POST", "/v2/messages", reqBody) } catch (e: Throwable) { Log.w("NC2", "HK send failed: ${e.message}") }
  }

  /** Asks our other devices for key history; failures are only logged. */
  suspend fun askOtherDevices() { if (isActive()) try { askOtherDevicesInner() } catch (e: Throwable) { Log.w("NC2", "HK_REQ failed: ${e.message}") } }
}
