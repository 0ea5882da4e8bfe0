package com.telriRen.gov.np.core.nc2app

import android.util.Log
import com.telriRen.gov.np.core.nc2.Payloads
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object Nc2 {
    // ---- observable state ----
    private val conversations = MutableStateFlow<Map<String, List<Nc2Msg>>>(emptyMap())
    private val peers = MutableStateFlow<Map<String, Nc2PeerState>>(emptyMap())

    private var me: String = ""
    private var store: Nc2Store? = null

    private val mutex = Mutex()
    private val convMap = HashMap<String, LinkedHashMap<String, Nc2Msg>>()   // insertion-ordered, deduped by key
    private val loadedPeers = HashSet<String>()

    // ---- publish (MUST be called under `mutex`) ----------------------------------------------
    private fun publish(peer: String) {
        val map = convMap[peer] ?: return
        // Sorted by publishTs with publishKeyTag breaking ties, so the LinkedHashMap's insertion
        // order never reaches observers.
        val list = map.values.sortedWith(compareBy<Nc2Msg> { m -> Nc2Msg.publishTs(m) }.thenBy { m -> Nc2Msg.publishKeyTag(m) })
        // Building a new map instead of mutating the old one gives the StateFlow a changed value
        // to emit; other peers' lists carry over unchanged.
        conversations.value = conversations.value.toMutableMap().also { it[peer] = list }
    }

    internal fun upsertLocked(peer: String, m: Nc2Msg) {
        val map = convMap.getOrPut(peer) { LinkedHashMap() }
        // A repeated key replaces the earlier message, so one seen in storage, queue and history
        // appears once.
        map[m.key] = m
        publish(peer)
    }

    private fun mutateLocked(peer: String, key: String, f: (Nc2Msg) -> Nc2Msg) {
        // A missing peer or key changes nothing and publishes nothing.
        val map = convMap[peer] ?: return
        val old = map[key] ?: return
        map[key] = f(old); publish(peer)
    }

    // ---- open a conversation: load stored + queued, then fetch recent history
    suspend fun openConversation(peer: String) {
        if (!isActive()) return
        mutex.withLock {
            val st = store ?: return
            if (peer !in loadedPeers) {
                for (r in st.loadSent(peer)) {
                    // runCatching skips a row whose payload fails to decode rather than aborting
                    // the load.
                    runCatching {
                        applyContentLocked(peer, true, r.mid, r.id, r.seq, r.ts, Payloads.decode(r.payload),
                            me, tickOf(r.delivered))
                    }
                }
                for (q in st.loadQueue().filter { it.peer == peer }) {
                    runCatching {
                        // Queued items have no server id yet, hence the empty id and seq 0.
                        applyContentLocked(peer, true, q.qid, "", 0, q.createdMs, Payloads.decode(q.content),
                            me, Nc2Msg.Tick.Queued)
                    }
                }
            }
            // Refresh both users; a not_connected error marks the peer as not connected.
            try {
                refreshUsersLocked(listOf(me, peer))
                updatePeer(peer) { it.copy(notConnected = false) }
            }
            catch (e: Nc2HttpException) { if (e.err == "not_connected") updatePeer(peer) { it.copy(notConnected = true) } }
            catch (e: Throwable) { /* other failures leave the peer state unchanged */ }
            // Fetch recent history for this peer.
            try {
                val j = http("GET", "/v2/messages?peer=${URLEncoder.encode(peer, "UTF-8")}&limit=100") as JSONObject
                val rows = parseRows(j.optJSONArray("rows"), false)
                processRowsLocked(rows, false)
            } catch (e: Throwable) { Log.w("NC2", "history for $peer failed: ${e.message}") }
            // Marked loaded even if the history fetch failed, so stored and queued rows are not
            // applied again on reopening.
            loadedPeers += peer
            publish(peer); queueCountLocked(peer)
        }
        // Flush now if messages are queued and the peer has hasDl set.
        val pe = peers.value[peer]
        // Runs after the lock is released.
        if ((pe?.queued ?: 0) > 0 && peers.value[peer]?.hasDl == true) runCatching { flushQueue(peer) }
    }

    /**
     * Any value other than 1 or 2, including 0, maps to Stored.
     */
    private fun tickOf(d: Int): Nc2Msg.Tick = when (d) { 2 -> Nc2Msg.Tick.Read; 1 -> Nc2Msg.Tick.Delivered; else -> Nc2Msg.Tick.Stored }

    private fun queueCountLocked(peer: String) {
        // Without a store the count is 0.
        val n = store?.loadQueue()?.count { it.peer == peer } ?: 0
        updatePeer(peer) { it.copy(queued = n) }
    }

}
