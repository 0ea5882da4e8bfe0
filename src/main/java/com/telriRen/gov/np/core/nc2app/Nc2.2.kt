package com.telriRen.gov.np.core.nc2app

import android.content.Context
import android.os.Build
import android.util.Log
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.nc2.DL
import com.telriRen.gov.np.core.nc2.DLStore
import com.telriRen.gov.np.core.nc2.DeviceKeys
import com.telriRen.gov.np.core.nc2.KeyRead
import com.telriRen.gov.np.core.nc2.Prim
import com.telriRen.gov.np.core.nc2.Receiver
import com.telriRen.gov.np.core.nc2.SPK
import com.telriRen.gov.np.core.nc2.SpkOps
import com.telriRen.gov.np.core.nc2.hex
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object Nc2 {
    enum class Phase { Off, Starting, Unavailable, NeedsGenesis, NeedsLink, Active, Removed, Error }

    private val status = MutableStateFlow(Status(Phase.Off))

    @Volatile var linkOpen = false
        private set

    private var store: Nc2Store? = null
    private var dk: DeviceKeys? = null
    private var rc: Receiver? = null
    private var receiptPub: ByteArray? = null
    private var me = ""
    private val dls = HashMap<String, DLStore>()

    // Loads the local keys, stored device lists and epochs for userId, then either
    // resumes the bound session or registers this device.
    private suspend fun bootstrapLocked(userId: String) {
        status.value = Status(Phase.Starting)
        installPrim()
        me = userId
        val s = store ?: Nc2Store(getApp()).also { store = it }
        getApp().getSharedPreferences("diginpl.e2e.self_history_v1", Context.MODE_PRIVATE).edit().clear().apply()
        val owner = s.kvString("owner")
        if (owner != null && owner != userId) {
            setStatus(Phase.Error, "Secure messaging on this phone belongs to another account")
            return
        }
        val keys = when (val read = s.deviceKeys.load()) {
            is KeyRead.Value -> read.value
            KeyRead.NotFound -> s.deviceKeys.createIfAbsent(2)
            is KeyRead.Error -> {
                setStatus(Phase.Error, "Secure storage is unavailable on this phone")
                return
            }
        }
        dk = keys
        // The owner is recorded only after the keys load, so a storage error never claims the
        // phone.
        if (owner == null) s.putKvString("owner", userId)
        dls.clear()
        for ((user, entries) in s.loadDls()) {
            val dlStore = DLStore(user)
            for ((version, firstSeen, sdl) in entries) {
                try {
                    val dlHash = DL.dlHash(DL.decodeSdl(sdl).dlBytes)
                    // The stored first-seen time is entered before accept() runs, keyed as
                    // "version:hash".
                    dlStore.firstSeen["$version:${hex(dlHash)}"] = firstSeen
                    dlStore.accept(sdl, System.currentTimeMillis())
                } catch (e: Throwable) {
                    Log.w("NC2", "stored DL $user@$version rejected: ${e.message}")
                    // later entries are not loaded once one is rejected
                    break
                }
            }
            dls[user] = dlStore
        }
        val receiver = Receiver(me, keys, dls)
        for (epoch in s.loadEpochs()) {
            receiver.epochs[hex(epoch.ep)] = epoch
        }
        rc = receiver
        loadConfig()
        // Without a session token the hash is empty, so this never resumes and always registers.
        val tokHash = Api.sessionToken?.let { hex(Prim.H16(it.toByteArray(Charsets.UTF_8))) } ?: ""
        if (tokHash.isNotEmpty() && s.kvString("bound") == tokHash) {
            // A null result means a 404; the status is already Unavailable.
            val challenge = challengeLocked() ?: return
            syncClock(challenge.second)
            ensureSpkLocked(true)
            try {
                classifyOwnLocked(refreshUsersLocked(listOf(me)))
                return
            } catch (e: Nc2HttpException) {
                // Only a 403 falls through to registration; any other HTTP error propagates.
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
                // Stored config values are only ever raised. A missing key reads as 0 and changes
                // nothing.
                if (value > s.kvLong("cfg_$key")) {
                    s.putKvLong("cfg_$key", value)
                }
            }
        } catch (e: Throwable) {
        }
    }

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
        // Ties on expiry are broken by spkId. currentSpk() uses the same order, so both pick the
        // same prekey.
        val newest = d.spks.values.maxWithOrNull(compareBy<SPK> { it.exp }.thenBy { it.spkId })
        val now = serverNow()
        // The prekey is treated as minted 14 days (1209600000 ms) before its expiry. It stays
        // fresh while that point is under 7 days (604800000 ms) old. For example, with expiry 18
        // days ahead, it was minted 4 days ahead, so it is fresh.
        val mintedAt = newest?.let { it.exp - 1209600000L }
        val fresh = newest != null && mintedAt != null && now - mintedAt < 604800000L
        if (fresh) {
            s.deviceKeys.pruneSpks(d, now)
return false
}
        if (linkOpen) return false // never mint while a link is open
        // Without a prekey, the first id is a random 16-bit value. Otherwise the id is the
        // previous one plus one, wrapped to 32 bits, so 0xFFFFFFFF is followed by 0.
        val nextId = if (newest == null) Prim.random(2).let { (((it[0].toInt() and 0xff) shl 8) or (it[1].toInt() and 0xff)).toLong() } else (newest.spkId + 1) and 0xFFFFFFFFL
        val spk = d.newSpk(nextId, now)
        // The key is stored before the upload, so a failed upload still keeps it and still returns
        // true.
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

    internal fun currentSpk(): SPK? =
        dk?.spks?.values?.maxWithOrNull(compareBy<SPK> { it.exp }.thenBy { it.spkId })

    private fun deviceLabel(): String {
        val raw = (Build.MANUFACTURER + " " + Build.MODEL).trim()
        // Only printable ASCII is kept. The label is cut to 64 characters, and an empty result
        // falls back to a fixed name.
        val clean = raw.filter { it.code >= 0x20 && it.code < 0x7f }
        return clean.take(64).trim().ifEmpty { "Android phone" }
    }

}
