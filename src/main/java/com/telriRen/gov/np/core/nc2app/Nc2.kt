package com.telriRen.gov.np.core.nc2app

import android.content.Context
import android.os.SystemClock
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.nc2.AndroidNc2Sodium
import com.telriRen.gov.np.core.nc2.Body
import com.telriRen.gov.np.core.nc2.Codec
import com.telriRen.gov.np.core.nc2.DLStore
import com.telriRen.gov.np.core.nc2.DeviceKeys
import com.telriRen.gov.np.core.nc2.Prim
import com.telriRen.gov.np.core.nc2.Receiver
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

object Nc2 {

    const val FAIL_RATE_LIMITED = "rate_limited"
    const val FAIL_TOO_LONG = "too_long"
    private const val TAG = "NC2"
    /**
     * 7 days × 24 h × 3600 s × 1000 ms.
     */
    private const val WEEK = 604_800_000L

    enum class Phase { Off, Starting, Unavailable, NeedsGenesis, NeedsLink, Active, Removed, Error }

    val status = MutableStateFlow(Status(Phase.Off))

    /** Conversations: peer userId → messages. */
    val conversations = MutableStateFlow<Map<String, List<Nc2Msg>>>(emptyMap())

    /** Per-peer state. */
    val peers = MutableStateFlow<Map<String, Nc2PeerState>>(emptyMap())

    /** Alarms waiting to be dismissed. */
    val alarms = MutableStateFlow<List<Nc2Alarm>>(emptyList())

    /** At most one pending link request. */
    val linkRequest = MutableStateFlow<Nc2LinkRequest?>(null)

    val linkUpdates = MutableStateFlow<Map<String, String>>(emptyMap())

    internal lateinit var app: Context

    @Volatile internal var socket: WebSocket? = null
    @Volatile internal var socketWanted = false
    private var reconnectJob: Job? = null
    private var consumer: Job? = null
    internal var me: String = ""
    internal val mutex = Mutex()

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var startJob: Job? = null

    // mutable NC2 state
    internal var dk: DeviceKeys? = null
    internal var store: Nc2Store? = null
    internal var rc: Receiver? = null
    private var receiptPub: ByteArray? = null
    private var primInstalled = false
    internal val dls = HashMap<String, DLStore>()
    internal val keyViews = HashMap<String, PeerKeys>()
    internal val convMap = HashMap<String, LinkedHashMap<String, Nc2Msg>>()   // peer -> msgid->msg
    internal val loadedPeers = HashSet<String>()
    private val hkReqAnswered = HashMap<String, Long>()   // peer -> last answer ms
    private val rtcListeners = ConcurrentHashMap<Any, (String, ByteArray, Body.RtcSignal) -> Unit>()
    private val appDataListeners =
        ConcurrentHashMap<Any, (ByteArray, String, ByteArray) -> Unit>()

    private val rcptOf = HashMap<String, String>()
    @Volatile private var helloCursor: Long = Long.MAX_VALUE
    /**
     * Unlimited capacity means trySend from the socket thread never fails for lack of room and
     * never blocks.
     */
    internal val frames = Channel<JSONObject>(Channel.UNLIMITED)

    /** Queues each incoming text frame for the consumer. */
    internal val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that are not valid JSON are dropped silently.
            runCatching { JSONObject(text) }.getOrNull()?.let { frames.trySend(it) }
        }
    }

    @Volatile private var linkOpen = false
    @Volatile private var srvAt = 0L
    @Volatile private var monoAt = 0L

    // ── public surface ──────────────────────────────────────────────────

    fun hasClock(): Boolean = srvAt != 0L
    /**
     * Before the first sync this is wall-clock time. After it, the last server time plus monotonic
     * time elapsed since that sync. For example, srvAt=1_000_000, monoAt=50_000 and
     * elapsedRealtime 53_000 give 1_003_000.
     */
    fun serverNow(): Long = if (srvAt == 0L) System.currentTimeMillis()
                            else srvAt + (SystemClock.elapsedRealtime() - monoAt)
    /** Ignores non-positive times. */
    internal fun syncClock(ms: Long) { if (ms > 0) { srvAt = ms; monoAt = SystemClock.elapsedRealtime() } }

    // B64 / JSON helpers

    internal fun b64(b: ByteArray) = Codec.b64uEnc(b)
    internal fun unb64(s: String) = Codec.b64uDec(s)

    internal suspend fun http(method: String, path: String, body: JSONObject? = null): JSONObject {
        val r = Api.v2(method, path, body?.toString())

        // A blank or unparsable body reads as an empty object.
        val json = runCatching { JSONObject(r.body.ifBlank { "{}" }) }.getOrElse { JSONObject() }
        // Any non-2xx code throws, with the message taken from "err" or else "error".
        if (r.code !in 200..299) {
            throw Nc2HttpException(r.code, json.optString("err").ifEmpty { json.optString("error") }, json)
        }
        return json
    }

    fun isActive(): Boolean = status.value.phase == Phase.Active

    val myDeviceId: ByteArray?
        get() = dk?.id

    internal fun setStatus(p: Phase, detail: String = "") {
        // Approver is false when there are no device keys, no own DL, or this device is not in it.
        val approver = dk?.let { dls[me]?.head?.dl?.dev(it.id)?.approver } ?: false
        status.value = Status(p, detail, approver, dk?.id?.let { b64(it) } ?: "")
    }

    internal fun addAlarm(a: Nc2Alarm) {
        // Alarms are deduplicated by id, so re-adding an existing alarm is a no-op.
        if (alarms.value.any { it.id == a.id }) return
        alarms.value = alarms.value + a
    }

    fun dismissAlarm(id: String) {
        alarms.value = alarms.value.filter { it.id != id }
    }

    internal fun updatePeer(u: String, f: (Nc2PeerState) -> Nc2PeerState) {
        // This works on a copy so the published map is never mutated in place. A peer with no
        // entry yet starts from the default Nc2PeerState.
        val map = peers.value.toMutableMap()
        map[u] = f(map[u] ?: Nc2PeerState())
        peers.value = map
    }

    fun start(ctx: Context, userId: String) {
        if (userId.isEmpty()) return
        app = ctx.applicationContext
        // A running session for the same user is left alone. Only Off, Error or Unavailable allow
        // a restart.
        if (me == userId && status.value.phase !in setOf(Phase.Off, Phase.Error, Phase.Unavailable)) return
        // A start already in flight wins, and later calls are ignored.
        if (startJob?.isActive == true) return
        startJob = scope.launch {
            mutex.withLock {
                me = userId
                setStatus(Phase.Starting)
            }
        }
    }

    fun stop() {
        // The socket closes right away. Off is only published once the mutex is free.
        closeSocket(false)
        scope.launch {
            mutex.withLock { setStatus(Phase.Off) }
        }
    }

    fun ensurePrimitives() {
        installPrim()
    }

    /**
     * Synchronized so concurrent callers install once. The flag is set only after the self-test
     * returns, so a throw leaves it false and the next call retries.
     */
    @Synchronized
    private fun installPrim() {
        if (primInstalled) return
        Prim.install(AndroidNc2Sodium.create())
        Prim.rngSelftest()
        primInstalled = true
    }
}
