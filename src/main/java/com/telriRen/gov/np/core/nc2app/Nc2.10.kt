package com.telriRen.gov.np.core.nc2app

import com.telriRen.gov.np.core.nc2.hex
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Nc2 {
    private var store: Nc2Store? = null
    private val conversations = MutableStateFlow<Map<String, List<Nc2Msg>>>(emptyMap())
    private var me = ""

    private val mutex = Mutex()
    private val convMap = HashMap<String, LinkedHashMap<String, Nc2Msg>>()

    /** Re-send everything stuck in the outbox; items that still fail are marked as failed. */
    suspend fun flushOutbox() {
        if (!isActive) return
        mutex.withLock {
            val s = store ?: return
            val items = s.loadOutbox()
            for (o in items) {
                // Exceptions become Failed, so a bad item marks only itself and the loop
                // continues.
                val r = runCatching {
                    refreshUsersLocked(listOf(me, o.peer))
                    sealAndPostLocked(o, echo = true)
                }.getOrElse { SendResult.Failed("Couldn't send securely. Tap to retry") }
                if (r is SendResult.Failed) mutateLocked(o.peer, o.mid.hex()) { it.copy(tick = Nc2Msg.Tick.Failed, error = failReasonOf(r)) }
            }
        }
    }

    /** Retry a failed send: if it's still in the outbox, flush; else drop the stored bubble and send its content again. */
    suspend fun retry(peer: String, key: String) {
        var inOutbox = false
        mutex.withLock {
            inOutbox = store?.loadOutbox()?.any { it.mid.hex() == key } == true
            if (inOutbox) mutateLocked(peer, key) { it.copy(tick = Nc2Msg.Tick.Sending, error = null) }
        }
        // kotlinx Mutex is not reentrant, so the flush runs after the lock is released; calling it
        // inside withLock would suspend forever.
        if (inOutbox) { flushOutbox(); return }
        val bubble = conversations.value[peer]?.firstOrNull { it.key == key } ?: return
        // The old bubble goes first so the resend doesn't duplicate it.
        mutex.withLock { convMap[peer]?.remove(key); publish(peer) }
        sendText(peer, bubble.text, bubble.atts, bubble.atts.map { it.fid }, bubble.loc)
    }

    /** Drain the offline send queue. `onlyPeer` limits the flush to one peer; null = all peers. */
    suspend fun flushQueue(onlyPeer: String?) {
        if (!isActive) return
        // Snapshot under the lock; sends later run without holding the mutex.
        val items = mutex.withLock { store?.loadQueue().orEmpty().filter { onlyPeer == null || it.peer == onlyPeer } }
        for (q in items) {
            // Queued items are only sent once the peer is known to be reachable.
            val online = mutex.withLock { runCatching { refreshUsersLocked(listOf(q.peer)) }.getOrDefault(emptyMap()) }[q.peer] == true
            if (!online) continue
            // The queue entry and its placeholder bubble, keyed by the qid hex, are removed before
            // sending so the echoed message doesn't appear twice.
            mutex.withLock { store?.delQueue(q.qid); convMap[q.peer]?.remove(q.qid.hex()); publish(q.peer) }
            sendPayload(q.peer, q.content, q.files, echo = true)
            mutex.withLock { queueCountLocked(q.peer) }
        }
    }
}
