package com.telriRen.gov.np.notes

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.telriRen.gov.np.core.nc2.Nc2Keystore
import com.telriRen.gov.np.core.nc2.Recovery
import com.telriRen.gov.np.core.nc2.hex
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import javax.crypto.Cipher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The account's notes key lifecycle.
 * Local copy: all keys the client knows (active = wrap new notes, all
 * = unwrap older rows). Storage: encrypted shared preferences.
 * Bootstrap for a new phone:
 *   ensure(): have local key, else ask, else backup, else gen.
 *   ask: broadcast notes_key_req, wait for a notes_key share for ~10s.
 * Fresh gen only when no backup exists and the server holds no rows
 * (else: restore with recovery code, never mint).
 * Distribution: notes_key app data to own devices.
 */
object NotesKeys {
    private const val TAG = "Notes"

    enum class Phase { Unknown, Ready, Asking, NeedsRestore, Error }
    data class Status(val phase: Phase, val detail: String = "", val needsBackup: Boolean = false)

    @Volatile
    private var app: Context? = null

    val status = MutableStateFlow(Status(Phase.Unknown))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val lock = Mutex()

    /** All keys the client knows. */
    @Volatile
    internal var keys: List<NotesCrypto.NotesKey> = emptyList()
    private var unsub: (() -> Unit)? = null

    /** REQ cooldown: answer each requester at most once per minute. */
    private val answered = HashMap<String, Long>()

    val generation = MutableStateFlow(0)
    private const val FILE = "notes_keys_secure"
    private const val K_KEYS = "keys"
    private const val K_NEEDS_BACKUP = "needs_backup"

    fun active(): NotesCrypto.NotesKey? = keys.firstOrNull { it.active }

    fun byId(id: String): NotesCrypto.NotesKey? = keys.firstOrNull { it.keyId == id }

    fun hasKey(): Boolean = keys.any { it.active }

    @Volatile
    private var prefs: SharedPreferences? = null
    private fun prefs(ctx: Context): SharedPreferences? {
        // Only a successful open is cached, so a failed open is tried again on the next call.
        prefs?.let { return it }
        return try {
            val mk = MasterKey.Builder(ctx.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                ctx.applicationContext, FILE, mk,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
                .also { prefs = it }
        } catch (e: Throwable) {
            // Store unavailable: keys are not persisted this run.
            Log.w(TAG, "key store unavailable: ${e.message}")
            null
        }
    }

    /** Load local keys and subscribe (idempotent). */
    fun init(ctx: Context) {
        app = ctx.applicationContext
        Nc2.ensurePrimitives()
        // Loads only when memory is empty, so a repeat init never overwrites keys installed since.
        if (keys.isEmpty()) keys = load(ctx)
        if (keys.any { it.active }) {
            val nb = prefs(ctx)?.getBoolean(K_NEEDS_BACKUP, false) == true
            status.value = Status(Phase.Ready, needsBackup = nb)
        }
        // Subscribes once, so app data is never handled twice.
        if (unsub == null) {
            unsub = Nc2.onAppData { from, kind, payload -> onAppData(from, kind, payload) }
        }
    }

    private fun load(ctx: Context): List<NotesCrypto.NotesKey> {
        // A missing entry or an unavailable store yields an empty list. Malformed JSON below
        // discards the whole list.
        val s = try { prefs(ctx)?.getString(K_KEYS, null) } catch (e: Throwable) { null } ?: return emptyList()
        return try {
            val arr = JSONArray(s)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                NotesCrypto.NotesKey(
                    o.getString("id"), o.getLong("c"),
                    Base64.decode(o.getString("k"), Base64.NO_WRAP), o.getInt("s"))
            }
        } catch (e: Throwable) { emptyList() }
    }

    private fun persist(ctx: Context, list: List<NotesCrypto.NotesKey>): Boolean {
        val arr = JSONArray()
        for (k in list) arr.put(JSONObject()
            .put("id", k.keyId).put("c", k.createdMs)
            .put("k", Base64.encodeToString(k.k, Base64.NO_WRAP)).put("s", k.status))
        val p = prefs(ctx) ?: return false
        // commit() is synchronous. False means nothing was stored, but install() ignores the
        // result and keeps the keys in memory.
        return try { p.edit().putString(K_KEYS, arr.toString()).commit() } catch (e: Throwable) { false }
    }

    private fun setNeedsBackup(ctx: Context, v: Boolean) {
        // apply() writes in the background. The status flag changes even when the store write
        // fails.
        try { prefs(ctx)?.edit()?.putBoolean(K_NEEDS_BACKUP, v)?.apply() } catch (_: Throwable) {}
        status.value = status.value.copy(needsBackup = v)
    }

    /** Install the merged key list, persist it, and bump the generation.
     *  Caller must hold [lock]. */
    internal fun install(ctx: Context, merged: List<NotesCrypto.NotesKey>) {
        keys = merged
        // Persists before bumping the generation, so anyone waiting on `generation` sees the new
        // list already stored (when the store is available).
        persist(ctx, keys)
        generation.value = generation.value + 1
        if (merged.any { it.active }) {
            // Keeps the needsBackup flag. A list without an active key leaves the phase unchanged.
            status.value = Status(Phase.Ready, needsBackup = status.value.needsBackup)
        }
    }

    // --- sharing service (old devices), notes_key_req / notes_key ---

    private fun onAppData(from: ByteArray, kind: String, data: ByteArray) {
        val ctx = app ?: return
        when (kind) {
            "notes_key" -> {
                val got = try { NotesCrypto.decodeKeyShare(data) }
                    catch (e: Throwable) { Log.w(TAG, "bad notes_key: ${e.message}"); return }
                scope.launch {
                    lock.withLock { install(ctx, NotesCrypto.merge(keys, got)) }
                    NotesRepo.onKeysChanged()
                }
            }
            "notes_key_req" -> {
                // Only a device holding an active key answers, so a requester gets nothing from
                // another key-less device.
                if (!keys.any { it.active }) return // nothing to give
                val who = from.hex()
                val now = SystemClock.elapsedRealtime()
                synchronized(answered) {
                    val last = answered[who] ?: 0L
                    // A zero entry means this device never answered that requester. Example:
                    // answered at 100_000 ms and asked again at 130_000 ms gives 30_000 < 60_000,
                    // so no reply. elapsedRealtime is monotonic, so clock changes can't reopen the
                    // window.
                    if (last != 0L && now - last < 60_000L) return // dedupe
                    answered[who] = now
                }
                // Sends the whole list, retired keys included, and only to the requesting device.
                val blob = NotesCrypto.encodeKeyShare(keys)
                scope.launch { Nc2.sendAppData("notes_key", blob, from) }
            }
        }
    }

    // --- bootstrap ---

    /**
     * Make sure this device holds a notes key. [serverHasRows] = the
     * server already holds notes rows. Returns the resulting phase.
     */
    suspend fun ensure(ctx: Context, serverHasRows: Boolean): Phase = lock.withLock {
        init(ctx)
        if (keys.any { it.active }) {
            status.value = status.value.copy(phase = Phase.Ready)
            return Phase.Ready
        }
        // 1. Ask the member's other devices first.
        val others = if (Nc2.isActive()) Nc2.otherOwnDeviceCount() else 0
        if (others > 0) {
            status.value = Status(Phase.Asking, "Asking your other devices for your notes key")
            Nc2.sendAppData("notes_key_req", ByteArray(0))
            // Completes once `generation` emits while the key list holds an active key. Gives null
            // after 10 s, and the flow then falls through to the backup check.
            // [lock] is released during the wait so an incoming share can install.
            lock.unlock()
            val got = try {
                withTimeoutOrNull(10_000) {
                    generation.first { keys.any { k -> k.active } }
                }
            } finally { withContext(NonCancellable) { lock.lock() } }
            if (got != null || keys.any { it.active }) return Phase.Ready
        }
        // 2. A backup or existing rows: ask to restore, never mint a
        // fresh key here.
        val check = NotesHttp.call("GET", "/v1/notes/key_backup")
        // Code 0 is taken as no response at all. This stops before anything is minted, so being
        // offline can never look like "no backup exists".
        if (check.code == 0) {
            status.value = Status(Phase.Error, "You're offline. Notes will open once you're back online.")
            return Phase.Error
        }
        // Only 404 means no backup is stored. Any other failure stops before anything is minted.
        if (!check.ok && check.code != 404) {
            status.value = Status(Phase.Error, NotesHttp.defaultMessage(check.code))
            return Phase.Error
        }
        // An existing backup or existing server rows rule out a fresh key, which would leave those
        // rows unreadable. Other devices still being around keeps the Asking phase.
        if (check.ok || serverHasRows) {
            status.value = Status(
                if (others > 0) Phase.Asking else Phase.NeedsRestore,
                detail = if (others > 0)
                    "Open DigiNepal on one of your other devices to share your notes key"
                else "Your notes are locked on this phone. Restore them with your recovery code.")
            return status.value.phase
        }
        // 3. Nothing anywhere: first device. Mint and flag the backup.
        val fresh = NotesCrypto.newKey(System.currentTimeMillis())
        install(ctx, listOf(fresh))
        setNeedsBackup(ctx, true)
        // Launched while [lock] is still held, so it runs alongside the rest of this call.
        scope.launch { distribute() }
        return Phase.Ready
    }

    /** Re-send the request. */
    suspend fun askAgain() {
        if (!Nc2.isActive()) return
        Nc2.sendAppData("notes_key_req", ByteArray(0))
    }

    /** Push the current key material to own devices (best effort). */
    internal suspend fun distribute() {
        if (!Nc2.isActive() || keys.none { it.active }) return
        try {
            val blob = NotesCrypto.encodeKeyShare(keys)
            Nc2.sendAppData("notes_key", blob)
        } catch (_: Throwable) {
        }
    }

    /** Generate a NEW active key and flag every previous key retired
     *  (decrypts old rows only, kept until nothing is still encrypted
     *  to it). Distributed and flagged for backup like any other key mint. */
    suspend fun rotate(ctx: Context) {
        lock.withLock {
            val fresh = NotesCrypto.newKey(System.currentTimeMillis())
            // Re-creates every known key with status 2 (retired, per the doc above). Id, creation
            // time and key bytes stay the same, so older rows still unwrap.
            val old = keys.map { NotesCrypto.NotesKey(it.keyId, it.createdMs, it.k, 2) }
            install(ctx, NotesCrypto.merge(old, listOf(fresh)))
            setNeedsBackup(ctx, true)
        }
        // Runs after the lock is released and reads `keys` unlocked. It may send a list that
        // changed after the rotation.
        distribute()
        NotesRepo.onKeysChanged()
    }

    /** Drop retired keys nothing was still encrypted to. [inUse] = the key_ids still
     *  referenced by rows; never touches the active key. */
    fun pruneRetired(ctx: Context, inUse: Set<String>) {
        // Runs under [lock] in the background. The active key is always kept, whatever [inUse] says.
        scope.launch {
            lock.withLock {
                val kept = keys.filter { it.active || it.keyId in inUse }
                if (kept.size != keys.size) {
                    keys = kept
                    persist(ctx, kept)
                }
            }
        }
    }

    // --- backup (authenticated context only) ---

    /** Seal the keys and PUT the backup; clears the backup flag on success. */
    suspend fun onAkBackup(akSeed: ByteArray, dlVer: Long, rcBoxPub: ByteArray) {
        val ctx = app ?: return
        // With no active key there is nothing worth sealing, and the backup flag stays as it is.
        if (keys.none { it.active }) return
        if (putBackup(ctx, akSeed, dlVer, rcBoxPub)) setNeedsBackup(ctx, false)
    }

    private suspend fun putBackup(
        ctx: Context, akSeed: ByteArray, dlVer: Long, rcBoxPub: ByteArray): Boolean {
        return try {
            val blob = NotesCrypto.backupSeal(Nc2.me, dlVer, keys, rcBoxPub, akSeed)
            val body = JSONObject().put("blob", NotesHttp.b64(blob)).toString()
            val res = NotesHttp.call("PUT", "/v1/notes/key_backup", body)
            res.ok
        } catch (e: Throwable) {
            Log.w(TAG, "nk backup failed: ${e.message}")
            false
        }
    }

    /** Settings: "back up my notes key with my recovery code". Unlocks
     *  the credential's own AK seed with [cipher]. */
    suspend fun backupWithCipher(ctx: Context, cipher: Cipher): String? {
        val store = Nc2.dls[Nc2.me] ?: return "Secure messaging isn't set up on this phone"
        val dl = store.head ?: return "Secure messaging isn't set up on this phone"
        val pub = dl.dl.rc ?: return "Set a recovery code first (Settings, Secure messaging)"
        // Any unlock failure, including a cancelled or invalid cipher, becomes a message instead
        // of an exception.
        val akSeed = try { Nc2Keystore.unlockAkSeed(ctx, cipher) } catch (e: Throwable) { return "Couldn't unlock the account key" }
        return try {
            if (putBackup(ctx, akSeed, dl.dl.ver, pub.boxPub)) {
                setNeedsBackup(ctx, false); null
            } else "Backup didn't upload. Try again."
        } finally { akSeed.fill(0) }
    }

    /** Whether [backupWithCipher] can do anything on this device. */
    fun canBackUp(ctx: Context): Boolean =
        try { Nc2.isActive() && Nc2Admin.holdsAk(ctx) } catch (e: Throwable) { false }

    /** Bootstrap on a device with no key: decrypt the recovery-code
     *  backup and install it. [code] = the encoded recovery code. */
    suspend fun restoreWithRecoveryCode(ctx: Context, code: String): String? {
        val store = Nc2.dls[Nc2.me] ?: return "Secure messaging needs to be set up on this phone first"
        val seed = try { Recovery.rcDecode(code) } catch (e: Throwable) { return "That recovery code isn't valid" }
        val res = NotesHttp.call("GET", "/v1/notes/key_backup")
        // 404 is read as "no backup stored". Other failures use the generic HTTP message.
        if (res.code == 404) return "There's no notes backup for your account"
        if (!res.ok) return NotesHttp.defaultMessage(res.code)
        val blob = try { NotesHttp.unb64(res.json().optString("blob")) }
            catch (e: Throwable) { return "The backup is damaged" }
        val rcKeys = Recovery.rcKeys(seed)
        val opened = try {
            val got = NotesCrypto.backupOpen(Nc2.me, blob, rcKeys.boxSk, store)
            lock.withLock { install(ctx, NotesCrypto.merge(keys, got)) }
            NotesRepo.onKeysChanged()
        } catch (e: Throwable) {
            // Any failure to open, install or notify is reported as a wrong code.
            seed.fill(0); return "That recovery code doesn't open your notes backup"
        }
        seed.fill(0)
        return null
    }

    /** Local-only reset: forget the keys and the stored copy. */
    fun wipe(ctx: Context) {
        // Clears the whole preferences file, including the needs_backup flag.
        keys = emptyList()
        try { prefs(ctx)?.edit()?.clear()?.commit() } catch (e: Throwable) { }
        status.value = Status(Phase.Unknown)
    }

    /** Sign-out: drop memory only. */
    fun onSignOut() {
        // The stored copy is kept, so the next init() reloads the keys from storage.
        keys = emptyList()
        status.value = Status(Phase.Unknown)
    }
}
