/*
 * Runs one account's end-to-end messaging session on the phone. It loads device keys, signed
 * device lists and history epochs from Nc2Store, resumes or registers this device over HTTP, and
 * publishes status, conversations, peer flags and alarms as StateFlows. Incoming rows arrive as
 * socket frames queued in `frames` and drained one at a time by a single consumer, or as sync and
 * history pages; each row is opened by the Receiver, applied to `convMap`, republished and
 * acknowledged in batches. Outgoing payloads are planned against the cached PeerKeys, persisted to
 * the outbox, sealed and posted, with a queue for peers that have no keys yet and retries on stale
 * devices. All shared session state is guarded by `mutex`, and the helpers ending in Locked are
 * called with it held, so none of them may take it again.
 */
package com.telriRen.gov.np.core.nc2app

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.Realtime
import com.telriRen.gov.np.core.nc2.Ack
import com.telriRen.gov.np.core.nc2.AndroidNc2Sodium
import com.telriRen.gov.np.core.nc2.Attachment
import com.telriRen.gov.np.core.nc2.Body
import com.telriRen.gov.np.core.nc2.Codec
import com.telriRen.gov.np.core.nc2.DL
import com.telriRen.gov.np.core.nc2.DLState
import com.telriRen.gov.np.core.nc2.DLStore
import com.telriRen.gov.np.core.nc2.DeviceKeys
import com.telriRen.gov.np.core.nc2.Envelope
import com.telriRen.gov.np.core.nc2.Epoch
import com.telriRen.gov.np.core.nc2.Ext
import com.telriRen.gov.np.core.nc2.Hdr
import com.telriRen.gov.np.core.nc2.Head
import com.telriRen.gov.np.core.nc2.Header
import com.telriRen.gov.np.core.nc2.History
import com.telriRen.gov.np.core.nc2.KeyRead
import com.telriRen.gov.np.core.nc2.Location
import com.telriRen.gov.np.core.nc2.Nc2Exception
import com.telriRen.gov.np.core.nc2.Nc2File
import com.telriRen.gov.np.core.nc2.Payload
import com.telriRen.gov.np.core.nc2.Payloads
import com.telriRen.gov.np.core.nc2.Prim
import com.telriRen.gov.np.core.nc2.ByteReader
import com.telriRen.gov.np.core.nc2.ReasonCodes
import com.telriRen.gov.np.core.nc2.Receive
import com.telriRen.gov.np.core.nc2.Receiver
import com.telriRen.gov.np.core.nc2.Row
import com.telriRen.gov.np.core.nc2.SPK
import com.telriRen.gov.np.core.nc2.SpkOps
import com.telriRen.gov.np.core.nc2.Statements
import com.telriRen.gov.np.core.nc2.ByteWriter
import com.telriRen.gov.np.core.nc2.hex
import com.telriRen.gov.np.core.nc2.unhex
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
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
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton: one session, one socket and one set of flows per process, and every
 * start, stop, send and receive path reads and writes these same fields.
 */
object Nc2 {

    /**
     * Reasons passed on to the UI by failReasonOf; sealAndPostLocked and failReasonOf use the same
     * strings as literals, so changing these constants alone does not change what is returned.
     */
    const val FAIL_RATE_LIMITED = "rate_limited"
    const val FAIL_TOO_LONG = "too_long"
    private const val TAG = "NC2"
    /** Path of the NC2 socket under the API host (not named in the decompiled code; to be confirmed). */
    private const val WS_PATH = "/v2/ws"
    /**
     * One week in milliseconds (7 × 86,400,000), used both for prekey freshness and for marking a
     * contact's key setup as recent.
     */
    private const val WEEK = 604_800_000L

    /**
     * Lifecycle published through status; isActive gates sends and message processing on Active,
     * and start reruns for the same user only from Off, Error or Unavailable.
     */
    enum class Phase { Off, Starting, Unavailable, NeedsGenesis, NeedsLink, Active, Removed, Error }

    /**
     * Outcome of one handled row: the ack to return for it, and the (peer, message id) pair a
     * receipt is due for; processRowsLocked batches both across a page of rows.
     */
    private class Handled(val ack: Ack?, val receiptFor: Pair<String, ByteArray>?)

    /**
     * Usually replaced through setStatus, which derives the approver flag and device id from the
     * current keys at the same moment as the phase.
     */
    val status = MutableStateFlow(Status(Phase.Off))

    /** Conversations: peer userId → messages. */
    val conversations = MutableStateFlow<Map<String, List<Nc2Msg>>>(emptyMap())

    /** Per-peer state. */
    val peers = MutableStateFlow<Map<String, Nc2PeerState>>(emptyMap())

    /** Alarms waiting to be dismissed. */
    val alarms = MutableStateFlow<List<Nc2Alarm>>(emptyList())

    /** At most one pending link request. */
    val linkRequest = MutableStateFlow<Nc2LinkRequest?>(null)

    /**
     * Link id → latest state string from "link-update" frames; handleFrame only adds or overwrites
     * entries.
     */
    val linkUpdates = MutableStateFlow<Map<String, String>>(emptyMap())

    /**
     * Set by start; bootstrapLocked and fetchAttachment read it, so using them before start throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var app: Context

    /**
     * Written by socket callbacks on OkHttp's threads and by coroutines, hence volatile; the
     * listener compares against it by identity to ignore callbacks from a socket that was already
     * replaced or closed.
     */
    @Volatile internal var socket: WebSocket? = null
    /**
     * Whether a socket should exist: connectSocket sets it, closeSocket(false) clears it, and
     * runOpener and scheduleReconnect do nothing while it is false.
     */
    @Volatile internal var socketWanted = false
    private var reconnectJob: Job? = null
    private var consumer: Job? = null
    internal var me: String = ""                 // user id of the account on this phone
    /**
     * Guards all session state below; kotlinx Mutex is not reentrant, so code already holding it
     * must launch a new coroutine rather than call a method that locks again.
     */
    internal val mutex = Mutex()

    /**
     * SupervisorJob keeps one failed child, such as a receipt batch or a reconnect, from
     * cancelling the others; all work runs on the IO dispatcher.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var startJob: Job? = null

    // mutable NC2 state
    internal var dk: DeviceKeys? = null
    /**
     * Created by the first bootstrapLocked and kept across restarts; most methods return early
     * while it is null.
     */
    internal var store: Nc2Store? = null
    internal var rc: Receiver? = null
    /**
     * Relay key for checking store receipts, set only from a non-empty config value; while it is
     * null, verifyReceipt reports every receipt as unverified.
     */
    private var receiptPub: ByteArray? = null
    /**
     * Read and written only inside the synchronized installPrim.
     */
    private var primInstalled = false
    internal val dls = HashMap<String, DLStore>()              // user -> device list store
    /**
     * One PeerKeys view per user, rebuilt by every refreshUsersLocked; planning and sealing read
     * the views for me and the peer from here.
     */
    internal val keyViews = HashMap<String, PeerKeys>()
    internal val convMap = HashMap<String, LinkedHashMap<String, Nc2Msg>>()   // peer -> msgid->msg; insertion-ordered, deduped by key
    /**
     * Peers whose stored sent items and queue were already replayed into convMap by
     * openConversation, so a second open skips that replay.
     */
    internal val loadedPeers = HashSet<String>()
    // requester device hex -> server time of the last answered hk request
    private val hkReqAnswered = HashMap<String, Long>()
    /**
     * Keyed by a fresh token object per registration so the returned closure removes exactly that
     * entry; a concurrent map because registration runs outside the mutex.
     */
    private val rtcListeners = ConcurrentHashMap<Any, (String, ByteArray, Body.RtcSignal) -> Unit>()
    private val appDataListeners =
        ConcurrentHashMap<Any, (ByteArray, String, ByteArray) -> Unit>()

    /**
     * Row id → the relay's "rcpt" string, filled by parseRow and emptied at the end of each
     * processRowsLocked batch.
     */
    private val rcptOf = HashMap<String, String>()
    /**
     * Cursor from the last "hello" frame; a live row with a seq above it is flagged in Row. Until
     * a hello arrives the value is Long.MAX_VALUE, so no row is flagged. Example: cursor 500, live
     * seq 501 is flagged, seq 500 is not.
     */
    @Volatile private var helloCursor: Long = Long.MAX_VALUE
    /**
     * Unlimited capacity means trySend in onMessage always succeeds without blocking OkHttp's
     * reader thread; the single consumer drains frames in arrival order.
     */
    internal val frames = Channel<JSONObject>(Channel.UNLIMITED)

    /** Queues each incoming text frame for the consumer. */
    internal val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Text that is not a JSON object is dropped without notice.
            runCatching { JSONObject(text) }.getOrNull()?.let { frames.trySend(it) }
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (socket === webSocket) scheduleReconnect()
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
            Log.w(TAG, "socket failed: ${t.message}")
            if (socket === webSocket) scheduleReconnect()
        }
    }

    /**
     * While true, ensureSpkLocked returns false before minting a new prekey.
     */
    @Volatile internal var linkOpen = false
    /**
     * Server time in ms at the last syncClock, with monoAt holding the elapsedRealtime reading
     * taken then; zero means the clock was never synced.
     */
    @Volatile private var srvAt = 0L
    @Volatile private var monoAt = 0L

    // ── public surface ──────────────────────────────────────────────────

    fun hasClock(): Boolean = srvAt != 0L
    /**
     * Extrapolates with the monotonic clock, so changes to the phone's wall clock do not move it.
     * Example: srvAt 1,000,000, monoAt 50,000, elapsedRealtime now 53,000 → 1,003,000. Before any
     * sync it falls back to wall time.
     */
    fun serverNow(): Long = if (srvAt == 0L) System.currentTimeMillis()
                            else srvAt + (SystemClock.elapsedRealtime() - monoAt)
    /** Ignores non-positive times. */
    internal fun syncClock(ms: Long) { if (ms > 0) { srvAt = ms; monoAt = SystemClock.elapsedRealtime() } }

    // B64 / JSON helpers

    internal fun b64(b: ByteArray) = Codec.b64uEnc(b)
    internal fun unb64(s: String) = Codec.b64uDec(s)

    /**
     * Calls Api.v2 and turns any non-2xx code into Nc2HttpException carrying the code, an error
     * string and the parsed body. The error string comes from "err", else "error": a 403 with
     * {"error":"not_allowed"} yields err "not_allowed", which registerLocked matches. Anything
     * Api.v2 itself throws is not caught here.
     */
    internal suspend fun http(method: String, path: String, body: JSONObject? = null): JSONObject {
        val r = Api.v2(method, path, body?.toString())

        // A blank or unparsable body reads as an empty object.
        val json = runCatching { JSONObject(r.body.ifBlank { "{}" }) }.getOrElse { JSONObject() }
        if (r.code !in 200..299) {
            throw Nc2HttpException(r.code, json.optString("err").ifEmpty { json.optString("error") }, json)
        }
        return json
    }

    fun isActive(): Boolean = status.value.phase == Phase.Active

    val myDeviceId: ByteArray?
        get() = dk?.id

    /**
     * The approver flag comes from this device's entry in the own head device list and is false
     * when keys, head or entry are missing; the device id is published base64url, or empty without
     * keys.
     */
    internal fun setStatus(p: Phase, detail: String = "") {
        val approver = dk?.let { dls[me]?.head?.dl?.dev(it.id)?.approver } ?: false
        status.value = Status(p, detail, approver, dk?.id?.let { b64(it) } ?: "")
    }

    /**
     * Deduplicates by id: the first alarm with an id stays and later ones with the same id are
     * dropped even if their text differs, which is why callers build ids such as "fork:<user>" or
     * "dl:<ver>".
     */
    internal fun addAlarm(a: Nc2Alarm) {
        if (alarms.value.any { it.id == a.id }) return
        alarms.value = alarms.value + a
    }

    fun dismissAlarm(id: String) {
        alarms.value = alarms.value.filter { it.id != id }
    }

    /**
     * Copies the map and reassigns it so collectors see a new value; a peer with no entry starts
     * from Nc2PeerState().
     */
    internal fun updatePeer(u: String, f: (Nc2PeerState) -> Nc2PeerState) {
        val map = peers.value.toMutableMap()
        map[u] = f(map[u] ?: Nc2PeerState())
        peers.value = map
    }

    /**
     * Returns at once for an empty id, for the same user unless the phase is Off, Error or
     * Unavailable, and while an earlier start job is still running. Otherwise me and Starting are
     * set under the lock, and startSession runs after the lock is released.
     */
    fun start(ctx: Context, userId: String) {
        if (userId.isEmpty()) return
        app = ctx.applicationContext
        if (me == userId && status.value.phase !in setOf(Phase.Off, Phase.Error, Phase.Unavailable)) return
        if (startJob?.isActive == true) return
        startJob = scope.launch {
            mutex.withLock {
                me = userId
                setStatus(Phase.Starting)
            }
            startSession(userId)
        }
    }

    fun stop() {
        // The socket closes right away. The session state is cleared and Off published once the
        // mutex is free.
        closeSocket(false)
        scope.launch { stopSession() }
    }

    fun ensurePrimitives() {
        installPrim()
    }

    @Synchronized
    private fun installPrim() {
        // The flag is set only after both install and the RNG self-test return, so a throwing
        // self-test leaves it false and the next call repeats both; @Synchronized keeps two
        // threads from installing at once.
        if (primInstalled) return
        Prim.install(AndroidNc2Sodium.create())
        Prim.rngSelftest()
        primInstalled = true
    }

    // Loads the local keys, stored device lists and epochs for userId, then either
    // resumes the bound session or registers this device.
    internal suspend fun bootstrapLocked(userId: String) {
        // Status is written directly here, so approver and device id stay blank until the next
        // setStatus.
        status.value = Status(Phase.Starting)
        installPrim()
        me = userId
        // The store is created on the first bootstrap and reused afterwards.
        val s = store ?: Nc2Store(app).also { store = it }
        // Every bootstrap wipes all entries in this preferences file.
        app.getSharedPreferences("diginpl.e2e.self_history_v1", Context.MODE_PRIVATE).edit().clear().apply()
        val owner = s.kvString("owner")
        // The store is bound to the first account that used it; any other account gets Error and
        // nothing further is loaded.
        if (owner != null && owner != userId) {
            setStatus(Phase.Error, "Secure messaging on this phone belongs to another account")
            return
        }
        // Stored keys are reused and missing keys are created; a read error stops with Error and
        // leaves dk unchanged.
        val keys = when (val read = s.deviceKeys.load()) {
            is KeyRead.Value -> read.value
            KeyRead.NotFound -> s.deviceKeys.createIfAbsent(2)
            is KeyRead.Error -> {
                setStatus(Phase.Error, "Secure storage is unavailable on this phone")
                return
            }
        }
        dk = keys
        // Ownership is recorded only once keys exist, so a failed key read does not bind the store
        // to this account.
        if (owner == null) s.putKvString("owner", userId)
        dls.clear()
        for ((user, entries) in s.loadDls()) {
            val dlStore = DLStore(user)
            // Rebuilds each user's DLStore by accepting the stored lists in stored order. The
            // first-seen time is put back under "<ver>:<hex hash>" before accept, so acceptLocked
            // later finds the original time instead of now.
            for ((version, firstSeen, sdl) in entries) {
                try {
                    val dlHash = DL.dlHash(DL.decodeSdl(sdl).dlBytes)
                    dlStore.firstSeen["$version:${hex(dlHash)}"] = firstSeen
                    // Wall-clock time is passed here, whereas acceptLocked passes serverNow.
                    dlStore.accept(sdl, System.currentTimeMillis())
                } catch (e: Throwable) {
                    Log.w("NC2", "stored DL $user@$version rejected: ${e.message}")
                    // later entries are not loaded once one is rejected
                    break
                }
            }
            dls[user] = dlStore
        }
        // The Receiver is built over the device-list map and then given the stored epochs, keyed
        // by hex epoch id.
        val receiver = Receiver(me, keys, dls)
        for (epoch in s.loadEpochs()) {
            receiver.epochs[hex(epoch.ep)] = epoch
        }
        rc = receiver
        loadConfig()
        // The "bound" entry holds the H16 hash of the session token that last registered this
        // device. On a match the session resumes: the challenge refreshes the clock and detects a
        // missing service, the prekey is kept current and uploaded, and the own device list
        // decides the phase. A 403 there falls through to a fresh registration; other errors
        // propagate.
        val tokHash = Api.sessionToken?.let { hex(Prim.H16(it.toByteArray(Charsets.UTF_8))) } ?: ""
        if (tokHash.isNotEmpty() && s.kvString("bound") == tokHash) {
            // A null challenge means a 404, with Unavailable already published.
            val challenge = challengeLocked() ?: return
            syncClock(challenge.second)
            ensureSpkLocked(true)
            try {
                classifyOwnLocked(refreshUsersLocked(listOf(me)))
                return
            } catch (e: Nc2HttpException) {
                if (e.code != 403) throw e
            }
        }
        registerLocked(tokHash)
    }

    // Reads the optional server config; any failure leaves the stored values as they are.
    private suspend fun loadConfig() {
        try {
            val cfg = http("GET", "/v1/config").optJSONObject("nc2") ?: return
            val pub = cfg.optString("receipt_pub").takeIf { it.isNotEmpty() }
            if (pub != null) {
                receiptPub = unb64(pub)
            }
            val s = store ?: return
            for (key in listOf("send", "kt", "groups")) {
                val value = cfg.optLong(key, 0L)
                // The counters only rise: with cfg_send stored as 3, a server value of 2 keeps 3,
                // while 5 stores 5.
                if (value > s.kvLong("cfg_$key")) {
                    s.putKvLong("cfg_$key", value)
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Returns the server nonce with its clock. A 404 marks the service Unavailable and returns
     * null; other HTTP errors, and a body missing "now_ms" or "nonce", propagate to the caller.
     */
    internal suspend fun challengeLocked(): Pair<ByteArray, Long>? {
        try {
            val ch = http("GET", "/v2/devices/challenge")
            val serverNowMs = ch.getLong("now_ms")
            syncClock(serverNowMs)
            return unb64(ch.getString("nonce")) to serverNowMs
        } catch (e: Nc2HttpException) {
            if (e.code == 404) {
                setStatus(Phase.Unavailable);
return null
            }
            throw e
        }
    }

    // Keeps a usable signed prekey. While the newest prekey's expiry minus 14 days lies
    // less than a week back, old prekeys are only pruned; otherwise a new prekey is minted,
    // stored and, if asked, uploaded. Returns true iff a new prekey was minted.
    internal suspend fun ensureSpkLocked(upload: Boolean): Boolean {
        val d = dk ?: return false
        val s = store ?: return false
        val newest = d.spks.values.maxWithOrNull(compareBy<SPK> { it.exp }.thenBy { it.spkId })
        val now = serverNow()
        // Example in days: a newest expiry on day 30 gives a mint day of 16; the prekey stays
        // fresh while now is before day 23, and from day 23 on a new one is minted.
        val mintedAt = newest?.let { it.exp - 1209600000L }
        val fresh = newest != null && mintedAt != null && now - mintedAt < WEEK
        if (fresh) {
            s.deviceKeys.pruneSpks(d, now)
return false
}
        // With a link open nothing is minted and false is returned, even when the prekey is stale.
        if (linkOpen) return false // never mint while a link is open
        // The first id is a random 16-bit value; later ids are the newest id plus one within 32
        // bits, so 0xFFFFFFFF wraps to 0.
        val nextId = if (newest == null) Prim.random(2).let { (((it[0].toInt() and 0xff) shl 8) or (it[1].toInt() and 0xff)).toLong() } else (newest.spkId + 1) and 0xFFFFFFFFL
        val spk = d.newSpk(nextId, now)
        // Persisted before the upload, so a failed upload still leaves the new prekey stored and
        // the method still returns true.
        s.deviceKeys.putCurrentSpk(d, spk) // mint and persist locally
        if (upload) {
            try {
                http("POST", "/v2/devices/prekey", JSONObject().put("spk", b64(SpkOps.encodeSpkRecord(d.id, spk))))
            } catch (e: Throwable) {
                Log.w("NC2", "prekey upload failed: ${e.message}")
            }
        }
        return true
    }

    /**
     * Same ordering as the newest prekey in ensureSpkLocked: latest expiry, ties broken by the
     * higher spkId.
     */
    internal fun currentSpk(): SPK? =
        dk?.spks?.values?.maxWithOrNull(compareBy<SPK> { it.exp }.thenBy { it.spkId })

    /**
     * Keeps printable ASCII only (0x20 to 0x7E), trims and caps the label at 64 characters; a
     * model name made only of non-ASCII characters yields "Android phone".
     */
    private fun deviceLabel(): String {
        val raw = (Build.MANUFACTURER + " " + Build.MODEL).trim()
        val clean = raw.filter { it.code >= 0x20 && it.code < 0x7f }
        return clean.take(64).trim().ifEmpty { "Android phone" }
    }

    // ----- device registration -----

    private suspend fun registerLocked(tokHash: String) {
        // Takes a challenge, mints the prekey without uploading it because its record travels in
        // the request body, signs the registration statement over the account, nonce and device
        // id, and posts. "bound" is written only after the server echoes this device's id, so a
        // mismatch leaves the token unbound.
        val keys = dk ?: return
        val store = store ?: return
        val (nonce, now) = challengeLocked() ?: return
        syncClock(now)
        ensureSpkLocked(false)
        val spk = currentSpk() ?: return

        val sig = keys.sign(Statements.regMsg(me, nonce, keys.id))
        val body = JSONObject()
            .put("dsk_pub", b64(keys.dskPub))
            .put("platform", 2)
            .put("label", deviceLabel())
            .put("spk", b64(SpkOps.encodeSpkRecord(keys.id, spk)))
            .put("nonce", b64(nonce))
            .put("pop", b64(sig))
        val j: JSONObject
        try {
            j = http("POST", "/v2/devices/register", body)
        } catch (e: Nc2HttpException) {
            // A 403 not_allowed means this device was removed; any other error propagates to the
            // caller.
            if (e.code == 403 && e.err == "not_allowed") {
                setStatus(Phase.Removed, "This device was removed from your account")
                return
            }
            throw e
        }
        syncClock(j.optLong("now_ms"))
        if (j.optString("device_id") != b64(keys.id)) {
            setStatus(Phase.Error, "The server returned a different device id")
            return
        }
        if (tokHash.isNotEmpty()) store.putKvString("bound", tokHash)
        // The server's state picks the next step: "first" waits for genesis, "active" is checked
        // against a fresh own device list, and any other state loads the own chain from
        // /v2/devices/mine before classifying.
        when (j.optString("state")) {
            "first" -> setStatus(Phase.NeedsGenesis)
            "active" -> {
                // Confirm the server's claim against our own device list.
                val dl = refreshUsersLocked(listOf(me))
                classifyOwnLocked(dl)
            }
            else -> { // otherwise load our own chain and classify against it
                loadOwnChainFromMineLocked()
                classifyOwnLocked(emptyMap())
            }
        }
    }

    /**
     * Accepts the own chain in order. A rejected entry only logs, and may raise a fork alarm
     * inside acceptLocked, while the loop goes on with the next one, unlike refreshUsersLocked,
     * which stops at the first rejection.
     */
    internal suspend fun loadOwnChainFromMineLocked(): JSONObject {
        val j = http("GET", "/v2/devices/mine")
        val arr = j.optJSONArray("chain") ?: JSONArray()
        val s = dls.getOrPut(me) { DLStore(me) }
        for (i in 0 until arr.length()) acceptLocked(s, unb64(arr.getString(i)))
        return j
    }

    /// Verify a signed DL against the store and persist it if it is new.
    /// On a fork, raise an alarm and, for a contact, pause them.
    /// Returns the state, or null when the DL is rejected.
    internal fun acceptLocked(s: DLStore, sdl: ByteArray): DLState? {
        // A list is written to the store only when the version map grew, so accepting an already
        // known list stores nothing; its first-seen time is the recorded one or serverNow. Any
        // Nc2Exception returns null, only DL_FORK raises the "fork:<user>" alarm and, for a
        // contact, pauses sends, and other throwables are not caught.
        val before = s.byVer.size
        try {
            val st = s.accept(sdl, serverNow())
            if (s.byVer.size != before) {
                val seen = s.firstSeen["${st.dl.ver}:${hex(st.hash)}"] ?: serverNow()
                store?.putDl(s.user, st.dl.ver, seen, sdl)
            }
            return st
        } catch (e: Nc2Exception) {
            Log.w("NC2", "DL ${s.user} rejected: ${e.code}")
            if (e.code == "DL_FORK") {
                addAlarm(Nc2Alarm("fork:${s.user}", true,
                    if (s.user == me) "Someone may be intercepting your messages"
                    else "A contact's security details conflict. Messages to them are paused",
                    "devices"))
                if (s.user != me) updatePeer(s.user) { it.copy(paused = true) }
            }
            return null
        }
    }

    /// The status of our own device once the chain is known.
    internal fun classifyOwnLocked(hasDl: Map<String, Boolean>) {
        // Decides in order: no head gives NeedsGenesis, this device in the head gives Active, this
        // device in any older known version gives Removed, and anything else gives NeedsLink. The
        // s!! holds because head was read from s.
        val keys = dk ?: return
        val s = dls[me]
        val head = s?.head
        if (head == null) { setStatus(Phase.NeedsGenesis); return }
        if (head.dl.dev(keys.id) != null) { setStatus(Phase.Active); return }
        // Removed only when some known version of the chain contained us.
        if (s!!.anyVersionWith(keys.id) != null) {
            setStatus(Phase.Removed, "This device was removed from your account. " +
                "Messages can't be read here. If you didn't do this, contact your administrator.")
            return
        }
        // Our keys are not in the chain yet; this device still has to be linked.
        setStatus(Phase.NeedsLink)
    }

    /** Post-activation catch-up: pull missed rows, then resend the outbox and the offline queue. */
    private suspend fun afterActiveBody() {
        // Each step is wrapped on its own, so a failed sync still lets the outbox and the queue
        // flush; failures are only logged.
        runCatching { syncAll() }.onFailure { Log.w(TAG, "sync failed: ${it.message}") }
        runCatching { flushOutbox() }.onFailure { Log.w(TAG, "outbox flush failed: ${it.message}") }
        runCatching { flushQueue(null) }.onFailure { Log.w(TAG, "queue flush failed: ${it.message}") }
    }

    /** A contact could not deliver to this device: refresh our own device list and prekey. */
    private suspend fun ownNoticeForExcluded() {
        // Takes the lock itself, which is why ownNoticeFor launches it in a new coroutine:
        // ownNoticeFor runs while handleRowLocked holds the mutex, and locking again there would
        // suspend forever. Failures of both steps are ignored.
        mutex.withLock {
            runCatching { refreshUsersLocked(listOf(me)) }
            runCatching { ensureSpkLocked(true) }
        }
    }

    /**
     * Connects first, then launches the catch-up without waiting for it, so callers return at
     * once.
     */
    internal fun afterActive() {
        connectSocket()
        scope.launch { afterActiveBody() }
    }

    /**
     * Incremental key sync: one query with per-user heads; applies chain
     * deltas, spks, leaves, suspensions and vetoes.
     */
    /** Query keys for `users`; returns user -> DL exists. */
    internal suspend fun refreshUsersLocked(users: Collection<String>): Map<String, Boolean> {
        // Duplicates are removed before querying, and an empty list returns without a request.
        // Each entry carries the locally held head version and hash (0 and null with no head), so
        // the server can answer with only what is missing. Users absent from the response are
        // absent from the result.
        val u = users.distinct()
        if (u.isEmpty()) return emptyMap()
        val reqBody = JSONObject().put("users", org.json.JSONArray().also { a ->
            for (x in u) {
                val d = dls[x]
                val head = d?.head
                a.put(JSONObject().put("user", x)
                    .put("have_ver", head?.dl?.ver ?: 0L)
                    .put("have_hash", head?.let { b64(it.hash) } ?: JSONObject.NULL))
            }
        })
        val res = http("POST", "/v2/keys/query", reqBody)
        syncClock(res.optLong("now_ms"))
        val resMap = HashMap<String, Boolean>()
            val users = res.optJSONArray("users") ?: JSONArray()
            for (i in 0 until users.length()) {
                val ur = users.getJSONObject(i)
                val user = ur.getString("user")
                val d = dls.getOrPut(user) { DLStore(user) }
                val before = d.head
                // A user without a list gets false, an empty PeerKeys view and, for a contact,
                // hasDl false; the rest of that entry is skipped.
                if (ur.optBoolean("no_dl")) {
                    // No device list for this user yet.
                    resMap[user] = false
                    keyViews[user] = PeerKeys(user, d)
                    if (user != me) updatePeer(user) { it.copy(hasDl = false) }
                    continue
                }
                val chain = ur.optJSONArray("chain") ?: JSONArray()
                val accepted = ArrayList<DLState>()
                // Entries are accepted in order and the first rejected one ends the chain. Only
                // states above the head held before each entry are kept for own alarms: with head
                // 4 and chain 3, 4, 5, only version 5 is collected.
                for (ci in 0 until chain.length()) {
                    val b = unb64(chain.getString(ci))
                    val prior = d.head?.dl?.ver ?: 0L
                    val st = acceptLocked(d, b) ?: break
                    if (st.dl.ver > prior) accepted.add(st)
                }
                val spks = HashMap<String, List<ByteArray>>()
                val spksJson = ur.optJSONArray("spks")
                if (spksJson != null) {
                    for (si in 0 until spksJson.length()) {
                        val e = spksJson.getJSONObject(si)
                        val arr = e.optJSONArray("records") ?: JSONArray()
                        val recs = ArrayList<ByteArray>(arr.length())
                        for (ri in 0 until arr.length()) recs.add(unb64(arr.getString(ri)))
                        // Prekey records are grouped under the hex id of the device they belong
                        // to.
                        spks[hex(unb64(e.getString("device_id")))] = recs
                    }
                }
                val ra = ur.optJSONArray("leaves")
                val leaveSet = HashSet<String>()
                if (ra != null) for (li in 0 until ra.length()) {
                    val l = ra.getJSONObject(li)
                    val lid = unb64(l.getString("device_id"))
                    // A leave the receiver rejects is not listed.
                    try { rc?.recordLeave(user, lid, l.getLong("ts"),
                        unb64(l.getString("sig")),
                        store?.kvLong("cursor") ?: 0L)
                        leaveSet.add(hex(lid)) } catch (_: Nc2Exception) {}
                }
                // Suspended devices become inactive in the receiver.
                val inact = HashSet<String>()
                val inaArr = ur.optJSONArray("suspended")
                if (inaArr != null) for (ii in 0 until inaArr.length()) {
                    inact.add(hex(unb64(inaArr.getString(ii)))) }
                // This method only adds to the receiver's inactive set; it removes nothing from
                // it.
                rc?.inactive?.addAll(inact)
                // Vetoes after adoption: alarm for our own account, pause a contact.
                val allVetoes = ur.optJSONArray("vetoes")
                if (allVetoes != null) {
                    for (vi in 0 until allVetoes.length()) {
                    val vj = allVetoes.getJSONObject(vi)
                    // A veto the store refuses is skipped. Only a result containing
                    // VETO_AFTER_ADOPTION acts: one alarm per vetoed version for the own account,
                    // or a pause for a contact.
                    val sel = try {
                        d.addVeto(vj.getLong("ver"),
                            unb64(vj.getString("hash")), vj.getInt("who"),
                            unb64(vj.getString("dev")), unb64(vj.getString("sig"))) }
                        catch (_: Nc2Exception) { continue }
                    if ("VETO_AFTER_ADOPTION" !in sel) continue
                    if (user == me) try {
                        addAlarm(Nc2Alarm("veto:${vj.getLong("ver")}", true,
                            "A security change was reversed. Check your linked devices",
                            "devices"))
                    } catch (_: Nc2Exception) {}
                    else try { updatePeer(user) {
                        it.copy(paused = true) } } catch (_: Nc2Exception) {}
                }
                }
                // The view is replaced with this response's prekeys, leaves and suspended set.
                keyViews[user] = PeerKeys(user, d, spks, leaveSet, inact)
                resMap[user] = d.head != null

                // before is the head held before this response, so own alarms cover only what this
                // refresh added; contacts get the pin checks instead.
                if (user == me) {
                    ownAlarmsLocked(before, accepted)
                } else {
                    contactPinLocked(user, d)
                }
            }
        return resMap
    }

    /** TOFU pins + peer state for one contact. */
    private fun contactPinLocked(user: String, d: DLStore) {
            // The pin holds the contact's account key from first sight. A differing key is adopted
            // at once and flagged: keyChanged stays true once set, and a system note is added.
            // Pausing is sticky too: a head with flag bit 1 pauses unless its hash was accepted
            // through acceptNewKey. Verified means the stored verified key equals the current one.
            val s = store ?: return
            val head = d.head ?: return
            var changed = false
            var pinned = s.kv("pin:$user")
            if (pinned == null) {
                // First contact: pin without flagging a change.
                s.putKv("pin:$user", head.dl.akPub)
            } else if (!pinned.contentEquals(head.dl.akPub)) {
                // Key changed: adopt it and flag the change.
                changed = true
                s.putKv("pin:$user", head.dl.akPub)
            }
            // Flag bit 1 marks the recovery code lost; paused unless a reset of this head was accepted.
            val markedLost = (head.dl.flags and 1) != 0
            val resetOk = markedLost && s.kv("reset_ok:$user")?.contentEquals(head.hash) == true
            val verified = s.kv("verified:$user")?.contentEquals(head.dl.akPub) == true
            // Unverified keys first seen less than a week ago are marked recent.
            val createdMs = d.byVer.firstEntry()?.value?.dl?.ts ?: head.dl.ts
            val recent = !verified && serverNow() - createdMs < WEEK
            updatePeer(user) {
                it.copy(hasDl = true,
                    keyChanged = it.keyChanged || changed,
                    paused = it.paused || (markedLost && !resetOk),
                    verified = verified,
                    newSetup = recent)
            }
            // The key "sys:ak:<ver>" gives one note per head version; its seq of Long.MAX_VALUE -
            // 1 is one above the value sortKey gives messages without a sequence number.
            if (changed) upsertLocked(user, Nc2Msg("sys:ak:${head.dl.ver}", "", Long.MAX_VALUE - 1, user, false,
                serverNow(), "Their security key was updated. Verify their safety number again.",
                kind = Nc2Msg.Kind.System))
    }

    /** Own-account alarms + own removal detection. */
    private fun ownAlarmsLocked(before: DLState?, accepted: List<DLState>) {
            // With no earlier head, as on the first load of the own chain, no alarms are raised
            // and no removal is checked. Versions this device produced itself, where kv
            // "produced:<ver>" equals the hash, are skipped.
            val dk = dk ?: return
            before ?: return
            for (st in accepted) {
                if (store?.kv("produced:${st.dl.ver}")
                        ?.contentEquals(st.hash) == true) continue // our own
                // Gated alarms are marked true in Nc2Alarm. TOMBSTONE and RESET set the gate but
                // have no text below, so they raise nothing unless another name also matches.
                val gated = st.alarms.any { a ->
                    a.startsWith("AKROT") || a.startsWith("APPROVER") ||
                    a.startsWith("RC_") || a == "SINGLE_AUTHORITY" ||
                    a == "TOMBSTONE" || a == "RESET"
                }
                // The first matching name picks the text: alarms [DEVICE_ADDED, RC_x] give "Your
                // recovery code was changed", gated. The id "dl:<ver>" keeps one alarm per
                // version.
                val msg = when {
                    st.alarms.any { it.startsWith("AKROT") } ->
                        "Your account's security key was changed from another device"
                    st.alarms.any { it.startsWith("APPROVER") } ->
                        "An approving device was added to or removed from your account"
                    st.alarms.any { it.startsWith("RC_") } ->
                        "Your recovery code was changed"
                    st.alarms.any { it.startsWith("DEVICE_ADDED") } ->
                        "New device linked. If this wasn't you, remove it"
                    st.alarms.any { it.startsWith("DEVICE_REMOVED") } ->
                        "A device was removed from your account"
                    st.alarms.contains("SINGLE_AUTHORITY") ->
                        "A security change was made with only one approving device. Set up a recovery code"
                    else -> null
                }
                if (msg != null) addAlarm(Nc2Alarm("dl:${st.dl.ver}", gated, msg, "devices"))
            }
            // This device is missing from our own head: it was removed.
            val head = dls[me]?.head
            if (head != null) {
                // Removal is declared only from Active, and the socket is then closed without
                // reconnecting.
                if (head.dl.dev(dk.id) == null &&
                    this.status.value.phase == Phase.Active) {
                    setStatus(Phase.Removed,
                        "This device was removed from your account. Messages can't be read here. If you didn't do this, contact your administrator.")
                    closeSocket(reconnect = false)
                }
            }
    }

    // ---- messages ----------------------------------------------------

    // Messages without a sequence number sort near the end.
    fun sortKey(m: Nc2Msg): Long {
        // Example: seq 0 gives Long.MAX_VALUE - 2, just below the Long.MAX_VALUE - 1 used for
        // key-change notes.
        if (m.seq > 0L) return m.seq
        return Long.MAX_VALUE - 2
    }

    // ---- publish (MUST be called under `mutex`) ----------------------------------------------
    private fun publish(peer: String) {
        // Sorts by Nc2Msg.publishTs, then publishKeyTag, and writes the list into a copy of the
        // conversations map.
        val map = convMap[peer] ?: return
        val list = map.values.sortedWith(compareBy<Nc2Msg> { m -> Nc2Msg.publishTs(m) }.thenBy { m -> Nc2Msg.publishKeyTag(m) })
        conversations.value = conversations.value.toMutableMap().also { it[peer] = list }
    }

    /**
     * The same key replaces the earlier message, so replays and echoes do not duplicate a bubble.
     */
    internal fun upsertLocked(peer: String, m: Nc2Msg) {
        val map = convMap.getOrPut(peer) { LinkedHashMap() }
        map[m.key] = m
        publish(peer)
    }

    /**
     * Does nothing when the peer or key is unknown, so a reaction, edit, delete or receipt for a
     * message not in memory is dropped.
     */
    private fun mutateLocked(peer: String, key: String, f: (Nc2Msg) -> Nc2Msg) {
        val map = convMap[peer] ?: return
        val old = map[key] ?: return
        map[key] = f(old); publish(peer)
    }

    // ---- open a conversation: load stored + queued, then fetch recent history
    suspend fun openConversation(peer: String) {
        // Needs Active. The first open replays stored sent messages with their delivery ticks and
        // queued messages as Queued; every open then refreshes both users, fetches the latest 100
        // rows and processes them without receipts, though their acks are still sent.
        if (!isActive()) return
        mutex.withLock {
            val st = store ?: return
            if (peer !in loadedPeers) {
                for (r in st.loadSent(peer)) {
                    runCatching {
                        applyContentLocked(peer, true, r.mid, r.id, r.seq, r.ts, Payloads.decode(r.payload),
                            me, tickOf(r.delivered))
                    }
                }
                for (q in st.loadQueue().filter { it.peer == peer }) {
                    runCatching {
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
                val j = http("GET", "/v2/messages?peer=${URLEncoder.encode(peer, "UTF-8")}&limit=100")
                val rows = parseRows(j.optJSONArray("rows"), false)
                processRowsLocked(rows, false)
            } catch (e: Throwable) { Log.w("NC2", "history for $peer failed: ${e.message}") }
            loadedPeers += peer
            publish(peer); queueCountLocked(peer)
        }
        // Flush now if messages are queued and the peer has hasDl set.
        val pe = peers.value[peer]
        // Runs after the lock is released because flushQueue takes it itself.
        if ((pe?.queued ?: 0) > 0 && peers.value[peer]?.hasDl == true) runCatching { flushQueue(peer) }
    }

    /**
     * Matches the levels receipts store in SentItem.delivered: 2 is read, 1 delivered, anything
     * else stored.
     */
    private fun tickOf(d: Int): Nc2Msg.Tick = when (d) { 2 -> Nc2Msg.Tick.Read; 1 -> Nc2Msg.Tick.Delivered; else -> Nc2Msg.Tick.Stored }

    /**
     * Counts by loading the whole queue from the store.
     */
    private fun queueCountLocked(peer: String) {
        val n = store?.loadQueue()?.count { it.peer == peer } ?: 0
        updatePeer(peer) { it.copy(queued = n) }
    }

    // --- content application --------------------------------------------------

    private fun applyContentLocked(
        peer: String, outgoing: Boolean, mid: ByteArray, id: String, seq: Long,
        ts: Long, p: Payload, from: String, tick: Nc2Msg.Tick = Nc2Msg.Tick.None,
        note: String? = null, level: Nc2Msg.Level = Nc2Msg.Level.None
    ) {
        // Text is upserted under its hex message id; a replay keeps the higher of the old and new
        // tick and the old reactions, edit and delete marks, so a stored Read message replayed as
        // Stored stays Read. React op 1 adds an (emoji, sender) pair once; any other op removes
        // it.
        when (val b = p.body) {
            is Body.Text -> {
                val mh = mid.hex()
                val keep = convMap[peer]?.get(mh)
                val keptTick = if (keep != null && keep.tick.ordinal > tick.ordinal) keep.tick else tick
                upsertLocked(peer, Nc2Msg(
                    key = mh, id = id, seq = seq, peer = peer, outgoing = outgoing,
                    ts = ts, text = b.text, atts = b.atts, loc = b.loc,
                    level = level, note = note, tick = keptTick,
                    reactions = keep?.reactions ?: emptyList(),
                    edited = keep?.edited ?: false, deleted = keep?.deleted ?: false,
                    replyTo = b.reply?.hex()))
            }
            is Body.React -> mutateLocked(peer, b.ref.hex()) { m ->
                if (b.op == 1) m.copy(reactions = if (m.reactions.contains(b.emoji to from)) m.reactions else m.reactions + (b.emoji to from))
                else m.copy(reactions = m.reactions - (b.emoji to from))
            }
            is Body.Edit -> mutateLocked(peer, b.ref.hex()) { it.copy(text = b.text, edited = true) }
            is Body.Delete -> mutateLocked(peer, b.ref.hex()) { it.copy(text = "", atts = emptyList(), loc = null, deleted = true) }
            is Body.Receipt -> if (from != me) {
                // Receipts from this account's own devices are ignored. Kind 2 means Read and
                // anything else Delivered; ticks only rise and only on outgoing messages. The
                // level is also written into SentItem when higher, so a later replay from the
                // store shows it.
                b.mids.forEach { rm ->
                    mutateLocked(peer, rm.hex()) { m ->
                        val t = if (b.kind == 2) Nc2Msg.Tick.Read else Nc2Msg.Tick.Delivered
                        if (m.outgoing && t.ordinal > m.tick.ordinal) m.copy(tick = t) else m
                    }
                }
                store?.let { s ->
                    s.loadSent(peer).forEach { si ->
                        val lvl = if (b.kind == 2) 2 else 1
                        if (b.mids.any { it contentEquals si.mid } && lvl > si.delivered)
                            s.putSent(SentItem(si.mid, si.peer, si.id, si.seq, si.ts, si.payload, lvl))
                    }
                }
            }
            else -> {}
        }
    }

    // --- row parsing ----------------------------------------------------------

    private fun parseRows(a: JSONArray?, live: Boolean, helloCursor: Long = Long.MAX_VALUE): List<Row> {
        // Rows that fail to parse are dropped; the rest keep their order.
        if (a == null) return emptyList()
        val out = ArrayList<Row>()
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            parseRow(o, live, helloCursor)?.let { out.add(it) }
        }
        return out
    }

    /**
     * Any missing or malformed required field makes the row null. An absent, JSON-null or empty
     * key gives null, the recipient list holds the single "to" value, and the last flag is true
     * only for live rows past helloCursor.
     */
    private fun parseRow(o: JSONObject, live: Boolean, helloCursor: Long = Long.MAX_VALUE): Row? = runCatching {
        val seq = o.getLong("seq"); val hw = o.optJSONArray("hw")
        val id = o.getString("id"); val sts = o.getLong("ts")
        val frm = o.getString("from"); val fd = unb64(o.getString("fd"))
        val to = listOf(o.getString("to")); val env = unb64(o.getString("env"))
        val key = if (o.isNull("key")) null else o.optString("key").ifEmpty { null }?.let { unb64(it) }
        val heads = if (hw == null) emptyList() else List(hw.length()) { unb64(hw.getString(it)) }
        val row = Row(id, seq, sts, frm, fd, to, env, key, heads, live && seq > helloCursor)
        rcptOf[row.id] = o.optString("rcpt")
        row
    }.getOrNull()

    /**
     * Null means no placeholder. Named codes are matched first; anything else falls back to
     * ReasonCodes.uiClass, and classes not listed there end up as the red "failed verification"
     * text.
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
        // Collects acks and due receipts over all rows, then sends each kind once. A row whose
        // handling throws anything gets a red QUARANTINED placeholder under "row:<id>" and
        // contributes no ack.
        val acks = ArrayList<Ack>()
        val rcptByPeer = HashMap<String, MutableList<ByteArray>>()
        for (row in rows) {
            val h = runCatching { handleRowLocked(row) }.getOrElse { e ->
                Log.w("NC2", "row ${row.id} crashed: ${e.message}")
                // For an own row the conversation is its first recipient; no placeholder is made
                // for the own-account conversation.
                val peer = if (row.frm == me) row.to.firstOrNull() else row.frm
                if (peer != null && peer != me) {
                    upsertLocked(peer, Nc2Msg(
                        key = "row:${row.id}", id = row.id, seq = row.seq, peer = peer,
                        outgoing = row.frm == me, ts = row.serverTs,
                        text = "This message failed verification and was hidden",
                        level = Nc2Msg.Level.Red, code = "QUARANTINED", kind = Nc2Msg.Kind.Placeholder))
                }
                null
            }
            if (h == null) continue
            h.ack?.let { acks.add(it) }
            h.receiptFor?.let { (peer, mid) -> rcptByPeer.getOrPut(peer) { ArrayList() } += mid }
        }
        // sendAcks needs an open socket; without one these acks are not sent.
        if (acks.isNotEmpty()) sendAcks(acks)
        if (receipts) rcptByPeer.forEach { (peer, mids) -> scheduleReceipt(peer, mids) }
        rcptOf.clear()
    }

    // --- head prefetch (refresh users whose DL version is not stored) --------

    private suspend fun prefetchHeadsLocked(row: Row) {
        // Reads the header's heads before opening, so users whose listed version is not held are
        // refreshed first; errors here are swallowed and opening proceeds regardless.
        try {
            val env = Envelope.decodeEnv(row.env)
            val hdr = Hdr.decode(env.hdrBytes)
            val missing = hdr.heads.filter { dls[it.user]?.byVer?.get(it.ver) == null }
            if (missing.isNotEmpty()) refreshUsersLocked(missing.map { it.user })
        } catch (_: Throwable) {}
    }

    /** Opens one inbound row, applies its body and returns the ack plus the (peer, mid) a read receipt is due for. */
    private suspend fun handleRowLocked(row: Row): Handled? {
        // An echo of this device's own message returns null, as does any open error, so neither is
        // acked. The conversation is the sender, or the recipient for rows from this account;
        // not_addressed and payload-less rows are acked without applying anything.
        val ownDk = dk ?: return null
        val rcv = rc ?: return null
        // our own device's echo
        if (row.frm == me && row.fd.contentEquals(ownDk.id)) return null
        val cid = if (row.frm == me) row.to.firstOrNull() ?: me else row.frm
        prefetchHeadsLocked(row)
        val o = try {
            Receive.openEnvelope(rcv, row)
        } catch (e: Nc2Exception) {
            // The error's alarms still reach ownNoticeFor; a placeholder is stored under
            // "row:<id>" only when placeholderFor gives one and the conversation is not the own
            // account.
            for (n in e.alarms) ownNoticeFor(n)
            if (cid != me) {
                val ph = placeholderFor(e.code)
                if (ph != null) {
                    val (level, cause) = ph
                    val msg = Nc2Msg("row:${row.id}", row.id, row.seq, cid, row.frm == me, row.serverTs, cause,
                        kind = Nc2Msg.Kind.Placeholder, level = level, code = e.code)
                    upsertLocked(cid, msg)
                }
            }
            return null
        }
        for (n in o.alarms) ownNoticeFor(n)
        if (o.status == "not_addressed") {
            return Handled(Receive.makeAck(rcv, row, o), null)
        }
        val p = o.payload ?: return Handled(Receive.makeAck(rcv, row, o), null)
        // "amber" and "out_of_order" rows still show their content, with an amber level and a
        // note.
        val fz = when (o.status) {
            "amber" -> "Sent from a device later removed; time not verifiable"
            "out_of_order" -> "Arrived out of order"
            else -> null
        }
        val fl = if (fz != null) Nc2Msg.Level.Amber else Nc2Msg.Level.None
        var receiptFor: Pair<String, ByteArray>? = null
        when (val body = p.body) {
            is Body.Text -> {
                // pending_ref content is not applied, yet a text from someone else still gets a
                // receipt.
                if (o.status != "pending_ref") applyContentLocked(cid, o.hdr.frm == me, o.hdr.mid, row.id, row.seq, o.hdr.ts, p, o.hdr.frm, note = fz, level = fl)
                if (o.hdr.frm != me) receiptFor = cid to o.hdr.mid
            }
            is Body.React, is Body.Edit, is Body.Delete, is Body.Receipt -> if (o.status != "pending_ref") applyContentLocked(cid, o.hdr.frm == me, o.hdr.mid, row.id, row.seq, o.hdr.ts, p, o.hdr.frm, note = fz, level = fl)
            is Body.RtcSignal -> {
                // delivered live to listeners only; signals from our own devices are ignored
                if (o.hdr.frm != me) rtcListeners.values.forEach {
                    runCatching { it(o.hdr.frm, o.hdr.fd, body) }
                }
            }
            is Body.Hk -> {
                // Each epoch overwrites any held under the same hex id and is persisted.
                for (e in body.epochs) {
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
                // A device-list head notice refreshes that user; a failed refresh is ignored.
                runCatching { refreshUsersLocked(listOf(body.user)) }
            }
            else -> {}
        }
        // Missing messages from one sending device become a single amber note keyed by device and
        // dseq, with seq row.seq - 1. Example: three gaps give "3 messages from one of their
        // devices did not arrive".
        if (o.gaps.isNotEmpty()) {
            if (cid != me) {
                val cnt = o.gaps.size
                upsertLocked(cid, Nc2Msg("gap:${hex(o.hdr.fd)}:${o.hdr.dseq}", "", row.seq - 1, cid, false, o.hdr.ts,
                    if (cnt == 1) "1 message from one of their devices did not arrive"
                    else "$cnt messages from one of their devices did not arrive",
                    kind = Nc2Msg.Kind.System, level = Nc2Msg.Level.Amber))
            }
        }
        return Handled(Receive.makeAck(rcv, row, o), receiptFor)
    }

    /**
     * Fixed ids collapse repeats: OWN_GHOST_DEVICE, OWN_DL_FORK and OWN_DL_UNSERVED all share
     * "intercept". Names not listed are ignored. OWN_EXCLUDED launches the own refresh in a new
     * coroutine because this runs under the mutex.
     */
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

    /**
     * Example: 450 acks go out as three ack2 frames of 200, 200 and 50. A missing hw is sent as
     * JSON null.
     */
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

    /**
     * Launched without waiting, so row processing does not wait for receipts to go out.
     */
    private fun scheduleReceipt(cid: String, mids: List<ByteArray>) {
        scope.launch { sendReceiptBatches(mids, cid) }
    }

    /** Answers a device's hk request with our epochs for it; only approvers answer, at most once an hour per requester. */
    private suspend fun answerHkReqLocked(fd: ByteArray) {
        // Only an approver answers, and only for a requester in the own head. The time is recorded
        // before the epochs are looked up, so a request that yields nothing still uses up that
        // requester's hour. At most the last 64 epochs for the requester's hf are sent.
        val myDk = dk ?: return
        val dl = dls[me]?.head?.dl ?: return
        if (dl.dev(myDk.id)?.approver != true) return   // not approver
        val requester = dl.dev(fd) ?: return
        if (serverNow() - (hkReqAnswered[hex(fd)] ?: 0L) < 3_600_000L) return
        hkReqAnswered[hex(fd)] = serverNow()
        val rcv = rc ?: return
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
        // POLICY.getValue throws for a type with no policy. Example: nohist with silent "req"
        // gives 3, while silent "ice" sets the silent bit only for an rtc signal with op 3.
        val policy = Payloads.POLICY.getValue(p.type)
        val flags = if (policy.nohist) 2 else 0
        if (policy.silent == "req") return flags or 1
        // "ice" is silent only for op 3 rtc signals
        if (policy.silent == "ice" && (p.body as? Body.RtcSignal)?.op == 3) return flags or 1
        return flags
    }

    /**
     * The burn list is stored count-prefixed, as at most 64 u64 values, under "burn:<hex cid>"; an
     * unreadable entry reads as empty.
     */
    private fun burned(gc: ByteArray): MutableList<Long> {
        val kv = store ?: return mutableListOf()
        val b = kv.kv("burn:${hex(gc)}") ?: return mutableListOf()
        return try { val r = ByteReader(b); MutableList(r.count(64)) { r.u64() } } catch (_: Throwable) { mutableListOf() }
    }

    private fun burn(gc: ByteArray, dseq: Long) {
        // Example: 70 distinct burned values keep only the 64 highest after sorting.
        val b = (burned(gc) + dseq).distinct().sorted().takeLast(64)
        val w = ByteWriter().count(b.size, 64)
        b.forEach { w.u64(it) }
        store?.putKv("burn:${hex(gc)}", w.done())
    }

    /**
     * Per-conversation sequence starting at 1: the stored value is returned and the next one
     * stored first, so each dseq is handed out once even when the send fails. A stored 0 or a
     * missing entry yields 1 and stores 2.
     */
    private fun reserveDseq(gc: ByteArray): Long {
        val kv = store ?: error("no store")
        val k = "dseq:${hex(gc)}"
        val n = maxOf(1L, kv.kvLong(k, 1L))
        kv.putKvLong(k, n + 1)
        return n
    }

    /**
     * Returns a closure that unregisters this callback; registering the same callback twice adds
     * two entries.
     */
    fun onRtc(cb: (String, ByteArray, Body.RtcSignal) -> Unit): () -> Unit {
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
        // A reply key is used only when it has 32 characters that unhex accepts; anything else
        // sends without a reply. An encoding length error becomes Failed(too_long) before anything
        // is stored, and other encoding errors propagate.
        val replyTo = reply?.let { r -> if (r.length == 32) r else null }?.let { runCatching { unhex(it) }.getOrNull() }
        val body = Body.Text(text, replyTo, emptyList(), atts, loc)
        // A text over the payload's byte limit fails as too long instead of throwing out of the send.
        val content = try { Payloads.encode(Payload(1, body)) } catch (e: Nc2Exception) { if (e.code != "ENC_LEN") throw e; return SendResult.Failed(FAIL_TOO_LONG) }
        return sendPayload(peer, content, files, echo = true)
    }

    /**
     * The delete goes out as payload type 4 with echo, so the local copy is blanked by
     * applyContentLocked before the post.
     */
    suspend fun unsend(peer: String, refKey: String): SendResult =
        sendPayload(peer, Payloads.encode(Payload(4,
            Body.Delete(unhex(refKey)))), emptyList(), echo = true)

    /**
     * Op 1 adds and op 2 removes; the local reaction also changes before the post.
     */
    suspend fun react(peer: String, refKey: String, emoji: String, add: Boolean): SendResult =
        sendPayload(peer, Payloads.encode(Payload(2,
            Body.React(unhex(refKey), emoji, if (add) 1 else 2))), emptyList(), echo = true)

    // ---- queue or seal and post one plaintext payload for a peer ----

    suspend fun sendPayload(
        peer: String, content: ByteArray, files: List<String>, echo: Boolean,
    ): SendResult {
        // Needs Active. Keys for both users are refreshed first; without a peer head, text (type
        // 1) is queued and other payloads fail with no_dl. A paused peer returns Paused. Otherwise
        // a dseq is reserved, any burned sequences are attached, and the item goes to the outbox
        // before sealing and posting.
        if (!isActive()) return SendResult.Failed("Set up secure messaging on this phone first")
        val payload = Payloads.decode(content)
        // withLock is inline, so the early returns inside it leave sendPayload itself and release
        // the lock.
        val (mid, res) = mutex.withLock {
            val store = this.store ?: return SendResult.Failed("Secure storage is unavailable")
            // Resolve keys first (network-capable, throws on failure).
            try {
                refreshUsersLocked(listOf(me, peer))
                updatePeer(peer) { it.copy(notConnected = false) }
            } catch (e: Nc2HttpException) {
                if (e.err == "not_connected") {
                    updatePeer(peer) { it.copy(notConnected = true) }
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
            // Once the Skipped marker is inside the bytes, the burn record is deleted.
            if (wiped) store.delKv("burn:${hex(cid)}")
            val mid = Prim.random(16)
            // Persisting before the post lets flushOutbox resend this item if the post does not
            // complete.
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
        mutex.withLock {
            mutateLocked(peer, hex(mid)) { it.copy(tick = Nc2Msg.Tick.Failed, failReason = failReasonOf(res)) }
        }
        return res
    }

    /** Inserts a skipped-sequence marker when sequences were burned for this conversation. */
    private fun withSkipped(
        content: ByteArray, cid: ByteArray,
    ): Pair<ByteArray, Boolean> {
        // Example: burned [7, 9] replaces any earlier Skipped extension with Skipped([7, 9]) and
        // returns true, so the caller deletes the burn record; with nothing burned the content
        // comes back untouched.
        val lost = burned(cid)
        if (lost.isEmpty()) return content to false
        val payload = Payloads.decode(content)
        val ext = payload.ext.filter { it !is Ext.Skipped }.toMutableList()
        ext.add(Ext.Skipped(lost))
        // Ext entries are kept sorted by tag.
        return Payloads.encode(Payload(payload.type, payload.body, ext.sortedBy { it.tag })) to true
    }

    /**
     * Plans, seals and posts one outbox item, rebuilding the plan on each pass so refreshed keys
     * apply. Only a 409 stale_devices retries: up to three times after 200, 1000 and 3000 ms,
     * refreshing this account, the peer and any users the server lists; a fourth returns Failed.
     * The outbox item is removed on success and on non-retryable answers below 500.
     */
    private suspend fun sealAndPostLocked(o: OutboxItem, echo: Boolean): SendResult {
        val k  = dk ?: return SendResult.Failed("no keys")
        val ns = store ?: return SendResult.Failed("no store")
        val payload = Payloads.decode(o.payload)
        val backoff = longArrayOf(200, 1000, 3000)
        var attempt = 0
        while (true) {
            val mine = keyViews[me] ?: return SendResult.Failed("no keys")
            val theirs = keyViews[o.peer] ?: return SendResult.Failed("no keys")  // outbox item is kept
            val plan = Nc2Plan.dm(
                me, k.id, mine, theirs, o.mid, serverNow(), o.dseq, flagsFor(payload),
                serverNow(), System.currentTimeMillis())
            // Online: one of the plan's target devices is in the recipient's head device list.
            val online = theirs.store.head?.dl?.ids().orEmpty()
                .any { it in plan.targets.map { t -> hex(t.dev) } }
            // WaitingOnline keeps the outbox item and its dseq.
            if (!online) {
                updatePeer(o.peer) { it.copy(waitingOnline = true) }
                return SendResult.WaitingOnline           // item stays queued
            }
            updatePeer(o.peer) { it.copy(waitingOnline = false) }
            // Payloads whose header is nohist get no history epoch; otherwise one is chosen from
            // the receiver's epochs and the own list's last removal version.
            val eps = if (plan.header.nohist) null
                      else History.writeEpoch(rc?.epochs?.values ?: emptyList(), dls[me]?.lastRemovalVer() ?: 0L)
            val env = try { Envelope.seal(k, plan.header, o.payload, plan.targets, eps) }
                      catch (e: Nc2Exception) {
                          Log.w("NC2", "seal failed: ${e.code} ${e.detail}")
                          // A sealing error drops the item and burns its dseq, so the next message
                          // to this peer reports it as skipped.
                          ns.delOutbox(o.mid)
                          burn(Nc2Plan.cidKey(1, Nc2Plan.dmCid(me, o.peer)), o.dseq)
                          return SendResult.Failed("Couldn't send securely. Tap to retry")
                      }
            val keysArr = JSONArray().apply {
                // Wraps are ordered by their map key for the "keys" array.
                env.wraps.toSortedMap().values.forEach { put(b64(it)) }
            }
            val filesArr = JSONArray().apply { o.files.forEach { put(it) } }
            val body = JSONObject()
                .put("to", o.peer).put("cmid", b64(o.mid))
                .put("env", b64(env.env)).put("keys", keysArr)
                .put("hw", env.hw?.let { b64(it) } ?: JSONObject.NULL)
                .put("files", filesArr).put("prio", false)
            // Api.v2 is called directly instead of http so that non-2xx codes such as 409 and 429
            // can be inspected without an exception.
            val response = Api.v2("POST", "/v2/messages", body.toString())
            val code = response.code
            val txt = response.body
            val j = try { JSONObject(txt.ifBlank { "{}" }) } catch (_: Throwable) { JSONObject() }
            val err = j.optString("err")
            // A 409 with err "dup" is handled as success; its receipt is not checked and counts as
            // verified.
            if ((code in 200..299 && j.optBoolean("ok")) || (code == 409 && err == "dup")) {
                val sid = j.optString("id"); val sseq = j.optLong("seq", 0); val sts = j.optLong("ts", serverNow())
                val rcptOk = if (code != 409)
                    verifyReceipt(sid, sseq, sts, env.env, j.optString("rcpt")) else true
                ns.delOutbox(o.mid)
                // Only types 1 to 4 are kept as sent items, which openConversation later replays.
                if (payload.type in setOf(0x01, 0x02, 0x03, 0x04))
                    ns.putSent(SentItem(
                        o.mid, o.peer, sid, sseq, sts, o.payload, 0))
                // An echoed text keeps its bubble and takes the server id and seq; it shows Stored
                // only with a verified receipt and otherwise stays Sending. Other echoed payloads
                // are applied again with the server values.
                if (echo) {
                    val txtBody = payload.body
                    if (txtBody is Body.Text)
                        mutateLocked(o.peer, hex(o.mid)) {
                            it.copy(id = sid, seq = sseq,
                                tick = if (rcptOk) Nc2Msg.Tick.Stored else Nc2Msg.Tick.Sending)
                        }
                    else applyContentLocked(o.peer, true, o.mid, sid, sseq, sts, payload, me)
                }
                return SendResult.Stored(sid)
            }
            if (code == 409 && err == "stale_devices" && attempt < backoff.size) {
                kotlinx.coroutines.delay(backoff[attempt])
                val users = hashSetOf(me, o.peer)
                j.optJSONArray("heads")?.let { hs ->
                    for (i in 0 until hs.length()) users.add(hs.getJSONObject(i).getString("user")) }
                try { refreshUsersLocked(users) } catch (_: Throwable) {}
                attempt++; continue
            }
            if (code == 409 && err == "stale_devices") {
                return SendResult.Failed("Couldn't send securely. Tap to retry")
            }
            // A 429 keeps the outbox item and its dseq.
            if (code == 429) return SendResult.Failed("rate_limited")
            if (code < 500 && code != 0) {
                // Any other answer below 500 drops the outbox item and burns its dseq;
                // a 5xx or a missing response leaves both in place.
                ns.delOutbox(o.mid)
                burn(Nc2Plan.cidKey(1, Nc2Plan.dmCid(me, o.peer)), o.dseq)
                if (err == "not_connected") updatePeer(o.peer) { it.copy(notConnected = true) }
                return when {
                    // A 413 or too_large maps to too_long, which failReasonOf passes on to the UI.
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

    /** Re-send everything stuck in the outbox; items that still fail are marked as failed. */
    suspend fun flushOutbox() {
        // Needs Active. Items are retried in stored order under one lock hold, each after a fresh
        // key refresh; only Failed results mark the bubble, while WaitingOnline leaves it as is.
        if (!isActive()) return
        mutex.withLock {
            val s = store ?: return
            val items = s.loadOutbox()
            for (o in items) {
                val r = runCatching {
                    refreshUsersLocked(listOf(me, o.peer))
                    sealAndPostLocked(o, echo = true)
                }.getOrElse { SendResult.Failed("Couldn't send securely. Tap to retry") }
                if (r is SendResult.Failed) mutateLocked(o.peer, o.mid.hex()) { it.copy(tick = Nc2Msg.Tick.Failed, failReason = failReasonOf(r)) }
            }
        }
    }

    /** Retry a failed send: if it's still in the outbox, flush; else drop the stored bubble and send its content again. */
    suspend fun retry(peer: String, key: String) {
        // The outbox check runs under the lock, which is released before flushOutbox takes it
        // again.
        var inOutbox = false
        mutex.withLock {
            inOutbox = store?.loadOutbox()?.any { it.mid.hex() == key } == true
            if (inOutbox) mutateLocked(peer, key) { it.copy(tick = Nc2Msg.Tick.Sending, failReason = null) }
        }
        if (inOutbox) { flushOutbox(); return }
        val bubble = conversations.value[peer]?.firstOrNull { it.key == key } ?: return
        // The old bubble is removed and the remaining keys remembered; sendText receives the
        // attachments' file ids as its files.
        val before = mutex.withLock { convMap[peer]?.remove(key); publish(peer); convMap[peer]?.keys?.toSet().orEmpty() }
        val res = sendText(peer, bubble.text, bubble.atts, bubble.atts.map { it.fid }, bubble.loc, bubble.replyTo)
        // A resend that left no new bubble (paused, or stopped before the outbox) puts the old one back.
        if (res is SendResult.Paused || res is SendResult.Failed) mutex.withLock {
            // Restored only when no new key appeared. Example: with keys {a} left after removing
            // b, a failure after the outbox step echoes a new bubble c, so b stays removed, while
            // a not_connected failure adds nothing and b comes back.
            if (convMap[peer]?.keys.orEmpty().all { it in before }) upsertLocked(peer, bubble)
        }
    }

    /** Drain the offline send queue. `onlyPeer` limits the flush to one peer; null = all peers. */
    suspend fun flushQueue(onlyPeer: String?) {
        // Needs Active. Takes a snapshot of the matching items, then handles each with separate
        // lock holds so sendPayload can take the lock itself.
        if (!isActive()) return
        val items = mutex.withLock { store?.loadQueue().orEmpty().filter { onlyPeer == null || it.peer == onlyPeer } }
        for (q in items) {
            // Queued items are only sent once the peer is known to be reachable.
            val online = mutex.withLock { runCatching { refreshUsersLocked(listOf(q.peer)) }.getOrDefault(emptyMap()) }[q.peer] == true
            if (!online) continue
            // The item and its bubble are removed first so that sendPayload's echo is the only
            // bubble; a Queued result stores the content again under a new qid.
            val before = mutex.withLock { store?.delQueue(q.qid); convMap[q.peer]?.remove(q.qid.hex()); publish(q.peer); convMap[q.peer]?.keys?.toSet().orEmpty() }
            val res = sendPayload(q.peer, q.content, q.files, echo = true)
            mutex.withLock {
                // A send that left no new bubble (paused, or stopped before the outbox) puts the item back in the queue.
                if ((res is SendResult.Paused || res is SendResult.Failed) && convMap[q.peer]?.keys.orEmpty().all { it in before }) {
                    store?.putQueue(q)
                    applyContentLocked(q.peer, true, q.qid, "", 0, q.createdMs, Payloads.decode(q.content), me, Nc2Msg.Tick.Queued)
                }
                queueCountLocked(q.peer)
            }
        }
    }

    /**
     * Returns a copy, whereas the myDeviceId property returns dk.id itself.
     */
    fun myDeviceId(): ByteArray? = dk?.id?.copyOf()
    fun onAppData(cb: (ByteArray, String, ByteArray) -> Unit): () -> Unit {
        val k = Any()
        appDataListeners[k] = cb
        return { appDataListeners.remove(k) }
    }
    /**
     * Counts devices in the own head other than this one; 0 without keys or head.
     */
    fun otherOwnDeviceCount(): Int {
        val keys = dk ?: return 0
        val head = dls[me]?.head ?: return 0
        return head.dl.devices.count { !it.id.contentEquals(keys.id) }
    }
    /**
     * Each other own device, or only onlyDevice, gets a separate directed envelope, and the result
     * counts successful posts. Example: three other devices with one failed post give 2. Anything
     * thrown, including a failed refresh, returns 0.
     */
    suspend fun sendAppData(kind: String, data: ByteArray, onlyDevice: ByteArray? = null): Int {
        if (!isActive()) return 0
        return try { mutex.withLock {
            val keys = dk ?: return 0
            refreshUsersLocked(listOf(me))
            val mine = keyViews[me] ?: return 0
            val head = mine.store.head ?: return 0
            val inner = Payloads.encode(Payload(48, Body.AppData(kind, data)))
            var n = 0
            for (d in head.dl.devices) {
                if (d.id.contentEquals(keys.id)) continue
                if (onlyDevice != null && !d.id.contentEquals(onlyDevice)) continue
                if (sendDirectedLocked(mine, d.id, inner, "APP_DATA")) n++
            }
            n
        } } catch (e: Throwable) { Log.w("NC2", "APP_DATA send failed: ${e.message}"); 0 }
    }
    /**
     * Reserves the next dseq in the own-account conversation (kind 4, cid [me]) before planning,
     * so a null plan still uses it up. Posts to this account with no history epoch, and only a
     * failure of the post is caught.
     */
    private suspend fun sendDirectedLocked(mine: PeerKeys, forDev: ByteArray, payload: ByteArray, what: String): Boolean {
        val keys = dk ?: return false
        val dseq = reserveDseq(Nc2Plan.cidKey(4, listOf(me)))
        val cmid = Prim.random(16)
        val plan = Nc2Plan.directed(me, keys.id, mine, forDev, cmid, serverNow(), dseq, serverNow(), System.currentTimeMillis()) ?: return false
        val s = Envelope.seal(keys, plan.header, payload, plan.targets, null)
        val keysArr = JSONArray()
        s.wraps.toSortedMap().values.forEach { keysArr.put(b64(it)) }
        val body = JSONObject().put("to", me).put("cmid", b64(cmid)).put("env", b64(s.env))
            .put("keys", keysArr).put("hw", JSONObject.NULL).put("files", JSONArray()).put("prio", false)
        return try { http("POST", "/v2/messages", body); true } catch (e: Throwable) { Log.w("NC2", "$what send failed: ${e.message}"); false }
    }
    /** Sends our key history (last 64 epochs) to [forDev]. */
    internal suspend fun sendHkLocked(forDev: ByteArray, epochs: List<Epoch>) {
        // Refreshes the own list when no own view is held; the epochs are sorted by Epoch.ORDER
        // and capped at the last 64 again here.
        val keys = dk ?: return
        val mine = keyViews[me] ?: run { refreshUsersLocked(listOf(me)); keyViews[me] ?: return }
        val body = Payloads.encode(Payload(32, Body.Hk(forDev, epochs.sortedWith(Epoch.ORDER).takeLast(64))))
        val dseq = reserveDseq(Nc2Plan.cidKey(4, listOf(me)))
        val cmid = Prim.random(16)
        val plan = Nc2Plan.directed(me, keys.id, mine, forDev, cmid, serverNow(), dseq, serverNow(), System.currentTimeMillis()) ?: return
        val s = Envelope.seal(keys, plan.header, body, plan.targets, null)
        val keysArr = JSONArray()
        s.wraps.toSortedMap().values.forEach { keysArr.put(b64(it)) }
        val reqBody = JSONObject().put("to", me).put("cmid", b64(cmid)).put("env", b64(s.env))
            .put("keys", keysArr).put("hw", JSONObject.NULL).put("files", JSONArray()).put("prio", false)
        try { http("POST", "/v2/messages", reqBody) } catch (e: Throwable) { Log.w("NC2", "HK send failed: ${e.message}") }
    }

    /** Asks our other devices for key history; failures are only logged. */
    suspend fun askOtherDevices() { if (isActive()) try { askOtherDevicesInner() } catch (e: Throwable) { Log.w("NC2", "HK_REQ failed: ${e.message}") } }

    /** Sends an HK request to this account's other devices, holding the global mutex.
     *  Best-effort: a failure while sending is ignored. */
    private suspend fun askOtherDevicesInner() {
        // Unlike sendDirectedLocked, the header is built by hand: targets and exclusions come from
        // Nc2Plan.targets over the own view, heads carries the own head, and flags is 3. Nothing
        // is sent when targets is empty.
        mutex.withLock {
            val k = dk ?: return
            refreshUsersLocked(listOf(me))
            val mine = keyViews[me] ?: return
            val (targets, excluded) = Nc2Plan.targets(k.id, listOf(mine), serverNow(), System.currentTimeMillis())
            if (targets.isEmpty()) return
            val dseq = reserveDseq(Nc2Plan.cidKey(4, listOf(me)))
            val cmid = Prim.random(16)
            // The request carries the DL head this device is at.
            val head = mine.store.head ?: return
            val header = Header(
                ckind = 4, cid = listOf(me), frm = me, fd = k.id,
                to = listOf(me), mid = cmid, ts = serverNow(), dseq = dseq,
                heads = listOf(Head(me, head.dl.ver, head.hash)), tgt = targets.map { it.dev }, exc = excluded,
                flags = 3,
            )
            val boxed = Envelope.seal(k, header, Payloads.encode(Payload(33, Body.HkReq(emptyList()))), targets, null)
            val keysArr = JSONArray(); boxed.wraps.toSortedMap().forEach { keysArr.put(b64(it.value)) }
            try {
                val body = JSONObject().put("to", me).put("cmid", b64(cmid))
                    .put("env", b64(boxed.env)).put("keys", keysArr)
                    .put("hw", JSONObject.NULL).put("files", JSONArray()).put("prio", false)
                http("POST", "/v2/messages", body)
            } catch (e: Throwable) {
                // best-effort: a failed send is ignored
            }
        }
    }

    /** Encrypts media, uploads it to the vault and sends it to [peer] as an attachment. */
    suspend fun sendMedia(
        peer: String, data: ByteArray, mime: String, name: String,
        w: Long = 0, h: Long = 0, durMs: Long = 0, caption: String = ""
    ): SendResult {
        // Rejects data over 50,000,000 bytes. Each file gets a fresh 32-byte key, and the
        // ciphertext is uploaded while its hash travels in the attachment. The name loses control
        // characters, is capped at 120 characters and becomes "file" when blank; the caption is
        // sent as the text.
        if (!isActive()) return SendResult.Failed("Set up secure messaging on this phone first")
        if (data.size > 50_000_000) return SendResult.Failed("That file is too large")
        val fk = Prim.random(32)
        val (ciphertext, sha) = Nc2File.encrypt(fk, data)
        val file = try { Api.vaultUploadEncrypted(ciphertext) } catch (e: Throwable) {
            return SendResult.Failed("Couldn't upload the file")
        }
        val safeName = name.filter { it >= ' ' && it != '\u007f' }.take(120).ifBlank { "file" }
        val att = Attachment(file.id, fk, sha, mime, safeName, data.size.toLong(), w, h, durMs)
        return sendText(peer, caption, listOf(att), listOf(file.id))
    }

    /** Downloads an attachment into the on-device cache, checks its hash and decrypts it
     *  through a temp file that is then renamed into place. A cached copy of the right
     *  size is returned as is. */
    suspend fun fetchAttachment(att: Attachment): File {
        // The cache file is named by the hex sha. A failed download deletes the partial file and
        // throws FILE_HASH, and a decrypt error deletes it and rethrows.
        val dir = File(app.cacheDir, "nc2media").apply { mkdirs() }
        val out = File(dir, att.sha.hex())
        if (out.exists() && out.length() == att.size) return out
        val part = File(dir, att.sha.hex() + ".enc")
        val ok = Api.vaultDownloadStream(att.fid) { sink ->
            Nc2File.downloadToDisk(sink, part, att.sha)
        }
        if (!ok) {
            part.delete()
            throw Nc2Exception("FILE_HASH")
        }
        val tmp = File(dir, att.sha.hex() + ".tmp")
        try {
            FileOutputStream(tmp).use { fos -> Nc2File.decryptFile(att.fk, part, att.size, fos) }
            tmp.renameTo(out)
        } catch (e: Throwable) {
            part.delete()
            throw e
        }
        part.delete()
        return out
    }

    /**
     * Null until both users have a head; built from both account ids and account keys.
     */
    fun safetyNumber(peer: String): String? {
        val mine = dls[me]?.head?.dl ?: return null
        val theirs = dls[peer]?.head?.dl ?: return null
        return Statements.safetyNumber(me, mine.akPub, peer, theirs.akPub)
    }

    fun safetyQr(peer: String): String? {
        val mine = dls[me]?.head?.dl ?: return null
        val theirs = dls[peer]?.head?.dl ?: return null
        return Statements.safetyQr(me, mine.akPub, peer, theirs.akPub)
    }

    /* ---------------- VERIFICATION ---------------- */

    suspend fun setVerified(peer: String, verified: Boolean) {
        // The verified entry stores the current account key, so contactPinLocked reads verified as
        // false again after any key change. Verifying clears keyChanged and newSetup; unverifying
        // leaves them as they are.
        mutex.withLock {
            val st = store ?: return
            val dl = dls[peer] ?: return
            val head = dl.head ?: return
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

    /**
     * Compares the expected QR text with the trimmed scan; a match marks the peer verified.
     */
    suspend fun verifyScannedSafety(peer: String, scanned: String): Boolean {
        val expected = safetyQr(peer) ?: return false
        val ok = expected == scanned.trim()
        if (ok) setVerified(peer, true)
        return ok
    }

    /* ---------------- KEY CHANGE ---------------- */

    suspend fun acceptNewKey(peer: String) {
        // Clears the pause and the change flag. The stored head hash lets contactPinLocked treat
        // flag bit 1 on this head as reset; a new head carrying the flag pauses the peer again.
        mutex.withLock {
            val dl = dls[peer] ?: return
            val head = dl.head ?: return
            // The head hash is recorded as the accepted reset, while verified stays false.
            store?.putKv("reset_ok:$peer", head.hash)
            updatePeer(peer) { it.copy(verified = false, keyChanged = false, paused = false) }
        }
    }

    /* ---------------- SOCKET PUBLIC ---------------- */

    fun connectSocket() {
        // Idempotent: does nothing while a socket is already open.
        socketWanted = true
        // The consumer is launched once and kept for the life of the process; an opener is
        // launched on each call while no socket exists.
        if (socket != null) return
        if (consumer == null) consumer = scope.launch { runConsumer() }
        scope.launch { runOpener() }
    }

    internal fun closeSocket(reconnect: Boolean) {
        socketWanted = reconnect
        socket?.close(1000, null)
        // Clearing the field right after close makes the listener's identity check fail for this
        // socket's later callbacks, so they schedule no reconnect.
        socket = null
    }

    /** Feeds every queued socket frame to [handleFrame], one at a time, for the life of the process. */
    private suspend fun runConsumer() {
        for (f in frames) handleFrame(f)
    }

    /** Opens the NC2 socket when it is wanted and none is open; a failed open schedules a reconnect. */
    private fun runOpener() {
        if (!socketWanted || socket != null) return
        try {
            socket = Api.newWebSocket(Api.baseUrl().replace("http://", "ws://").replace("https://", "wss://") + WS_PATH, listener)
        } catch (e: Throwable) {
            Log.w(TAG, "socket open failed: ${e.message}")
            scheduleReconnect()
        }
    }

    // Starts a reconnect unless the socket is no longer wanted or one is already running.
    internal fun scheduleReconnect() {
        // Clears socket first so the next runOpener opens a new one; at most one reconnect job
        // runs at a time.
        socket = null
        if (!socketWanted) return
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch { reconnectAfterDelay() }
    }

    /** Routes an NC2 socket frame; chat-safety types go to ChatSafety (through Realtime's listeners) on the main thread. */
    suspend fun handleFrame(f: JSONObject) {
        // Runs on the single consumer, so frames are handled one at a time in order; any throw is
        // logged and the frame dropped.
        try {
        val type = f.optString("type")
        when (type) {
            "prekey-due" -> {
                mutex.withLock { ensureSpkLocked(true) }
            }
            "thread-system", "safety-changed", "thread-meta" ->
                Realtime.dispatchChatSafety(type, f)
            "link-request" -> linkRequest.value = Nc2LinkRequest(
                f.optString("link_id"), f.optInt("platform"),
                f.optString("city"), f.optLong("ts"))
            "link-update" -> {
                linkUpdates.value = linkUpdates.value.toMutableMap().apply {
                    put(f.optString("link_id"), f.optString("state"))
                }
                // A terminal state clears the pending request only when its link id matches.
                if (f.optString("state") in setOf("approved", "consumed", "denied", "expired", "cancelled"))
                    linkRequest.value?.takeIf { it.linkId == f.optString("link_id") }
                        ?.let { linkRequest.value = null }
            }
            "security-alert" -> securityAlert(f)
            "devices-changed" -> {
                // Refresh the changed user's device set; a failed refresh is ignored.
                val user = f.optString("user")
                mutex.withLock {
                    try { refreshUsersLocked(listOf(user)) } catch (_: Throwable) {}
                    // Reclassifies only while Active, which can move this device to Removed or
                    // NeedsLink.
                    if (user == me && status.value.phase == Phase.Active) classifyOwnLocked(emptyMap())
                }
                // Own device changes stop here; for a contact the queue is flushed after the lock
                // is released.
                if (user == me) return
                flushQueue(user)
            }
            "hello" -> {
                syncClock(f.optLong("now_ms"))
                // The cursor is stored before the catch-up sync, which runs only while Active.
                helloCursor = f.optLong("cursor", Long.MAX_VALUE)
                if (isActive()) syncAll()
            }
            "kick" -> {
                val reason = f.optString("reason") // "suspended" | "removed" | "left"
                closeSocket(reconnect = false)
                when (reason) {
                    "removed", "left" -> setStatus(Phase.Removed,
                        "This device was removed from your account. Messages can't be read here. If you didn't do this, contact your administrator.")
                    "suspended" -> setStatus(Phase.Removed, "This device was suspended from your account")
                }
            }
            "msg2" -> if (isActive()) mutex.withLock {
                val row = parseRow(f, live = true, helloCursor = helloCursor) ?: return@withLock
                val st = store ?: return@withLock
                // Example: with stored cursor 120, row 121 is processed with receipts and the
                // cursor becomes 121; a repeated 121 is ignored.
                if (row.seq > st.kvLong("cursor")) { // process then advance the cursor
                    processRowsLocked(listOf(row), receipts = true)
                    st.putKvLong("cursor", row.seq)
                } // else row.seq <= cursor: already seen, ignore
            }
        }
        } catch (e: Throwable) {
            Log.w("NC2", "frame failed: ${e.message}")
        }
    }

    /** Maps the server's security alerts to local alarms pointing at the Devices screen. */
    private fun securityAlert(f: JSONObject) {
        // Unknown kinds add nothing. The id joins the kind with "ts", else "ver", else 0, so the
        // same alert sent twice adds one alarm.
        val (warn, text) = when (f.optString("kind")) {
            "dl_proposal" -> true to "A security change will apply in 24 h unless you stop it"
            "dl_vetoed" -> true to "A security change was stopped"
            "ak_reset_pending" -> true to "Your account security is being reset. If this isn't you, act now"
            "ak_reset_cancelled" -> false to "An account security reset was cancelled"
            "device_suspended" -> true to "A device you suspended can still be removed for good. Remove it now?"
            "device_reinstated" -> true to "A suspended device was reinstated"
            "new_session" -> false to "New sign-in on another device"
            else -> return
        }
        addAlarm(Nc2Alarm("alert:${f.optString("kind")}:${f.optLong("ts", f.optLong("ver", 0))}",
            warn, text, "devices"))
    }

    /**
     * deviceId is base64url; detail is the user-facing text for the phase.
     */
    data class Status(
        val phase: Phase,
        val detail: String = "",
        val approver: Boolean = false,
        val deviceId: String = "",
    )

    /**
     * Queued: text held until the peer has keys. Stored: accepted, with the server id.
     * WaitingOnline: no planned target is in the peer's head and the outbox keeps the item.
     * Paused: the peer is paused. Failed: a short code or user-facing text.
     */
    sealed class SendResult {
        object Queued : SendResult()
        class Stored(val id: String) : SendResult()
        object WaitingOnline : SendResult()
        object Paused : SendResult()
        class Failed(val reason: String) : SendResult()
    }

    /**
     * Pulls sync pages after the stored cursor (at most 100 pages of up to 200 rows),
     * processing each page's rows and advancing the cursor while the server reports more.
     */
    private suspend fun syncAll() {
        // Example: from cursor 1000, a page returning cursor 1200 with more=true makes the next
        // request ask after=1200, while a smaller or missing cursor leaves it unchanged. With 100
        // pages of 200 rows, one call handles at most 20,000 rows.
        mutex.withLock {
            val st = store ?: return
            var cursor = st.kvLong("cursor")
            var pages = 0
            do {
                if (pages++ >= 100) break
                val resp = http("GET", "/v2/sync?after=$cursor&limit=200")
                processRowsLocked(parseRows(resp.optJSONArray("rows"), false), true)
                val next = resp.optLong("cursor", cursor)
                if (next > cursor) {
                    st.putKvLong("cursor", next)
                    cursor = next
                }
            } while (resp.optBoolean("more"))
        }
    }
}
