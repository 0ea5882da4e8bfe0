package com.telriRen.gov.np.core.nc2app

import android.util.Log
import com.telriRen.gov.np.core.nc2.DLState
import com.telriRen.gov.np.core.nc2.DLStore
import com.telriRen.gov.np.core.nc2.DeviceKeys
import com.telriRen.gov.np.core.nc2.Nc2Exception
import com.telriRen.gov.np.core.nc2.SpkOps
import com.telriRen.gov.np.core.nc2.Statements
import com.telriRen.gov.np.core.nc2.hex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object Nc2 {

    private var dk: DeviceKeys? = null
    private var store: Nc2Store? = null
    private var me = ""
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val dls = HashMap<String, DLStore>()

    enum class Phase {
        Off, Starting, Unavailable, NeedsGenesis, NeedsLink, Active, Removed, Error
    }

    // ----- device registration -----

    private suspend fun registerLocked(tokHash: String) {
        // Missing keys, store or challenge end registration without changing status.
        val keys = dk ?: return
        val store = store ?: return
        val (nonce, now) = challengeLocked() ?: return
        // The clock is synced from the challenge before signing, then again from the register
        // response.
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
            // A 403 not_allowed ends registration as Removed instead of propagating; every other
            // error is rethrown.
            if (e.code == 403 && e.err == "not_allowed") {
                setStatus(Phase.Removed, "This device was removed from your account")
                return
            }
            throw e
        }
        syncClock(j.optLong("now_ms"))
        // The returned id must equal our key id in base64; otherwise status becomes Error and the
        // token is not bound.
        if (j.optString("device_id") != b64(keys.id)) {
            setStatus(Phase.Error, "The server returned a different device id")
            return
        }
        // An empty tokHash leaves any earlier binding untouched.
        if (tokHash.isNotEmpty()) store.putKvString("bound", tokHash)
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

    internal suspend fun loadOwnChainFromMineLocked(): JSONObject {
        val j = http("GET", "/v2/devices/mine")
        val arr = j.optJSONArray("chain") ?: JSONArray()
        val s = dls.getOrPut(me) { DLStore(me) }
        // Entries are accepted in array order; a rejected entry yields null and the loop moves on
        // to the next.
        for (i in 0 until arr.length()) acceptLocked(s, unb64(arr.getString(i)))
        return j
    }

    /// Verify a signed DL against the store and persist it if it is new.
    /// On a fork, raise an alarm and, for a contact, pause them.
    /// Returns the state, or null when the DL is rejected.
    internal fun acceptLocked(s: DLStore, sdl: ByteArray): DLState? {
        // Only a DL that grew byVer is persisted; re-accepting a known version leaves the count
        // unchanged and writes nothing.
        val before = s.byVer.size
        try {
            val st = s.accept(sdl, serverNow())
            if (s.byVer.size != before) {
                // First-seen time is keyed as version plus hex hash, e.g. version 3 gives "3:"
                // followed by the hash; it falls back to server time when none was recorded.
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
                // Only contacts are paused; a fork on our own chain just raises the alarm.
                if (s.user != me) updatePeer(s.user) { it.copy(paused = true) }
            }
            return null
        }
    }

    /// The status of our own device once the chain is known.
    internal fun classifyOwnLocked(hasDl: Map<String, Boolean>) {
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

    internal fun afterActive() {
        connectSocket()
        scope.launch { afterActiveBody() }
    }
}
