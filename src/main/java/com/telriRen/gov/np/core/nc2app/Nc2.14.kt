package com.telriRen.gov.np.core.nc2app

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.nc2.Row
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object Nc2 {

    private var store: Nc2Store? = null
    private val status = MutableStateFlow(Status(Phase.Off))
    private val linkRequest = MutableStateFlow<Nc2LinkRequest?>(null)
    private val linkUpdates = MutableStateFlow<Map<String, String>>(emptyMap())
    private var me = ""
    private val mutex = Mutex()

    /**
     * Written by "hello" outside the mutex and read by "msg2", so it needs cross-thread
     * visibility.
     */
    @Volatile
    private var helloCursor = Long.MAX_VALUE

    enum class Phase {
        Off,
        Starting,
        Unavailable,
        NeedsGenesis,
        NeedsLink,
        Active,
        Removed,
        Error,
    }

    /** Routes an NC2 socket frame; protocol types are forwarded to ChatSafety on the main thread. */
    suspend fun handleFrame(f: JSONObject) {
        try {
        val type = f.optString("type")
        when (type) {
            "prekey-due" -> {
                mutex.withLock { ensureSpkLocked(true) }
            }
            "thread-system", "safety-changed", "thread-meta" ->
                Handler(Looper.getMainLooper()).post { ChatSafety.handleFrame(type, f) }
            "link-request" -> linkRequest.value = Nc2LinkRequest(
                f.optString("link_id"), f.optInt("platform"),
                f.optString("city"), f.optLong("ts"))
            "link-update" -> {
                // Builds a new map instead of mutating the old one, so the StateFlow sees an
                // unequal value and emits.
                linkUpdates.value = linkUpdates.value.toMutableMap().apply {
                    put(f.optString("link_id"), f.optString("state"))
                }
                // Only a terminal state clears the pending request, and only when it has the same
                // link_id.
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
                    if (user == me && status.value.phase == Phase.Active) classifyOwnLocked(emptyMap())
                }
                // The own user's queue is not flushed; this return leaves handleFrame after the
                // lock is released.
                if (user == me) return
                flushQueue(user)
            }
            "hello" -> {
                syncClock(f.optLong("now_ms"))
                // A hello without a cursor resets this to Long.MAX_VALUE, the value it holds
                // before any hello.
                helloCursor = f.optLong("cursor", Long.MAX_VALUE)
                if (isActive()) syncAll()
            }
            "kick" -> {
                val reason = f.optString("reason") // "suspended" | "removed" | "left"
                // An unrecognised reason still closes the socket but leaves the phase unchanged.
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
                if (row.seq > st.kvLong("cursor")) { // process then advance the cursor
                    processRowsLocked(listOf(row), receipts = true)
                    // If processing throws, this line is skipped, the outer catch logs it, and the
                    // cursor stays put.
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
        // Unknown kinds return here without adding an alarm.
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
        // The id falls back from ts to ver to 0, e.g. "alert:dl_vetoed:0" when neither field is
        // sent.
        addAlarm(Nc2Alarm("alert:${f.optString("kind")}:${f.optLong("ts", f.optLong("ver", 0))}",
            warn, text, "devices"))
    }
}
