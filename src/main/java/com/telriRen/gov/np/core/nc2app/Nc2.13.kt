package com.telriRen.gov.np.core.nc2app

import com.telriRen.gov.np.core.nc2.DLStore
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.WebSocket

object Nc2 {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the consumer, opener or
     * reconnect jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    private var store: Nc2Store? = null

    @Volatile internal var socket: WebSocket? = null
    @Volatile internal var socketWanted = false
    @Volatile internal var linkOpen = false
    private var consumer: Job? = null

    private var reconnectJob: Job? = null
    private val dls = HashMap<String, DLStore>()

    /* ---------------- VERIFICATION ---------------- */

    suspend fun setVerified(peer: String, verified: Boolean) {
        mutex.withLock {
            val st = store ?: return
            val dl = dls[peer] ?: return
            val head = dl.head ?: return
            // The verified mark stores the current head's akPub, so it is tied to that exact key
            // rather than to the peer name.
            if (verified) st.putKv("verified:$peer", head.dl.akPub)
            else st.delKv("verified:$peer")
            updatePeer(peer) {
                it.copy(
                    verified = verified,
                    keyChanged = if (verified) false else it.keyChanged,
                    newSetup = if (verified) false else it.newSetup
                )
            }
        }
    }

    suspend fun verifyScannedSafety(peer: String, scanned: String): Boolean {
        val expected = safetyQr(peer) ?: return false
        // Only the scanned side is trimmed. A null expected value returns false without changing
        // state.
        val ok = expected == scanned.trim()
        if (ok) setVerified(peer, true)
        return ok
    }

    /* ---------------- KEY CHANGE ---------------- */

    suspend fun acceptNewKey(peer: String) {
        mutex.withLock {
            val dl = dls[peer] ?: return
            val head = dl.head ?: return
            // The head hash is recorded as the accepted reset, while trusted stays false.
            store?.putKv("reset_ok:$peer", head.hash)
            updatePeer(peer) { it.copy(trusted = false, keyChanged = false) }
        }
    }

    /* ---------------- SOCKET PUBLIC ---------------- */

    fun connectSocket() {
        // Idempotent: does nothing while a socket is already open.
        socketWanted = true
        if (socket != null) return
        if (consumer == null) consumer = scope.launch { runConsumer() }
        scope.launch { runOpener() }
    }

    internal fun closeSocket(reconnect: Boolean) {
        // Setting this before closing decides whether a following scheduleReconnect restarts the
        // link.
        socketWanted = reconnect
        socket?.close(1000, null)
        socket = null
    }

    // Starts a reconnect unless the socket is no longer wanted or one is already running.
    internal fun scheduleReconnect() {
        // Cleared before the wanted check, so a later connectSocket can open a new socket even
        // when no reconnect follows.
        socket = null
        if (!socketWanted) return
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch { runReconnect() }
    }

}
