package com.telriRen.gov.np.core.nc2app

import com.telriRen.gov.np.core.nc2.DLState
import com.telriRen.gov.np.core.nc2.DLStore
import com.telriRen.gov.np.core.nc2.DeviceKeys
import com.telriRen.gov.np.core.nc2.Nc2Exception
import com.telriRen.gov.np.core.nc2.Receiver
import com.telriRen.gov.np.core.nc2.hex
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Nc2 client state: key sync, peer pins and account alarms. A singleton,
 * not an Android lifecycle object.
 */
object Nc2 {
    var store: Nc2Store? = null
    var dk: DeviceKeys? = null
    private var rc: Receiver? = null
    private val status = MutableStateFlow(Status(Phase.Off))
    val alarms = MutableStateFlow<List<Nc2Alarm>>(emptyList())
    internal var me = ""

    private val dls = HashMap<String, DLStore>()
    private val keyViews = HashMap<String, PeerKeys>()

    enum class Phase { Off, Starting, Unavailable, NeedsGenesis, NeedsLink, Active, Removed, Error }

    /**
     * Incremental key sync: one query with per-user heads; applies chain
     * deltas, spks, leaves, suspensions and vetoes.
     */
    /** Query keys for `users`; returns user -> DL exists. */
    internal suspend fun refreshUsersLocked(users: Collection<String>): Map<String, Boolean> {
        // Each user goes into the request once, and an empty list makes no request.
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
        // The clock is synced before pin recency reads serverNow.
        syncClock(res.optLong("now_ms"))
        val resMap = HashMap<String, Boolean>()
            val users = res.optJSONArray("users") ?: JSONArray()
            for (i in 0 until users.length()) {
                val ur = users.getJSONObject(i)
                val user = ur.getString("user")
                val d = dls.getOrPut(user) { DLStore(user) }
                // Head before this response is applied. ownAlarmsLocked returns early when it is
                // null, so the first sync of our own account raises no alarms.
                val before = d.head
                if (ur.optBoolean("no_dl")) {
                    // No device list for this user yet.
                    resMap[user] = false
                    keyViews[user] = PeerKeys(user, d)
                    // Our own account never gets a peer entry.
                    if (user != me) updatePeer(user) { it.copy(dlExists = false) }
                    continue
                }
                val chain = ur.optJSONArray("chain") ?: JSONArray()
                val accepted = ArrayList<DLState>()
                for (ci in 0 until chain.length()) {
                    val b = unb64(chain.getString(ci))
                    // The version is read before each accept, so only entries that advance the
                    // head count as accepted and can alarm.
                    val prior = d.head?.dl?.ver ?: 0L
                    // The first chain entry acceptLocked rejects stops this user's chain, and
                    // later entries in the response are not applied.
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
                        // A device is listed as left only after recordLeave succeeds.
                        leaveSet.add(hex(lid)) } catch (_: Nc2Exception) {}
                }
                // Suspended devices become inactive in the receiver.
                val inact = HashSet<String>()
                val inaArr = ur.optJSONArray("suspended")
                if (inaArr != null) for (ii in 0 until inaArr.length()) {
                    inact.add(hex(unb64(inaArr.getString(ii)))) }
                // This only adds to the receiver's inactive set and never removes from it.
                rc?.inactive?.addAll(inact)
                // Vetoes after adoption: alarm for our own account, pause a contact.
                val allVetoes = ur.optJSONArray("vetoes")
                if (allVetoes != null) {
                    for (vi in 0 until allVetoes.length()) {
                    val vj = allVetoes.getJSONObject(vi)
                    val sel = try {
                        d.addVeto(vj.getLong("ver"),
                            unb64(vj.getString("hash")), vj.getInt("who"),
                            unb64(vj.getString("dev")), unb64(vj.getString("sig"))) }
                        catch (_: Nc2Exception) { continue }
                    // Only vetoes flagged VETO_AFTER_ADOPTION alarm or pause. Others are just
                    // recorded in the DLStore, and ones it rejects are skipped.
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
                keyViews[user] = PeerKeys(user, d, spks, leaveSet, inact)
                // True once any version has been accepted for this user, now or earlier.
                resMap[user] = d.head != null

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
            // reset_ok must match the current head hash, so a later head still marked lost pauses
            // the contact again.
            val resetOk = markedLost && s.kv("reset_ok:$user")?.contentEquals(head.hash) == true
            val verified = s.kv("verified:$user")?.contentEquals(head.dl.akPub) == true
            // Unverified keys first seen less than a week ago are marked recent.
            val createdMs = d.byVer.firstEntry()?.value?.dl?.ts ?: head.dl.ts
            // Example: a head created 3 days ago gives 259200000 ms, under 604800000, so it is
            // recent.
            val recent = !verified && serverNow() - createdMs < 604800000L
            updatePeer(user) {
                it.copy(dlExists = true,
                    keyChanged = it.keyChanged || changed,
                    paused = it.paused || (markedLost && !resetOk),
                    verified = verified,
                    recent = recent)
            }
            // The version in the id gives each key change its own notice.
            if (changed) upsertLocked(user, Nc2Msg("sys:ak:${head.dl.ver}", "", Long.MAX_VALUE - 1, user, false,
                serverNow(), "Their security key was updated. Verify their safety number again.",
                kind = Nc2Msg.Kind.System))
    }

    /** Own-account alarms + own removal detection. */
    private fun ownAlarmsLocked(before: DLState?, accepted: List<DLState>) {
            val dk = dk ?: return
            before ?: return
            for (st in accepted) {
                // States this device produced are stored as produced:<ver> with their hash. A
                // match means the change was ours, so no alarm.
                if (store?.kv("produced:${st.dl.ver}")
                        ?.contentEquals(st.hash) == true) continue // our own
                val gated = st.alarms.any { a ->
                    a.startsWith("AKROT") || a.startsWith("APPROVER") ||
                    a.startsWith("RC_") || a == "SINGLE_AUTHORITY" ||
                    a == "TOMBSTONE" || a == "RESET"
                }
                // One message per state. When several alarms are present, the earlier branch wins,
                // so AKROT beats a device addition. TOMBSTONE or RESET alone give no message and
                // no alarm.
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
                // The id carries the version, so each accepted version yields at most one alarm.
                if (msg != null) addAlarm(Nc2Alarm("dl:${st.dl.ver}", gated, msg, "devices"))
            }
            // This device is missing from our own head: it was removed.
            val head = dls[me]?.head
            if (head != null) {
                if (head.dl.dev(dk.id) == null &&
                    this.status.value.phase == Phase.Active) {
                    setStatus(Phase.Removed,
                        "This device was removed from your account. Messages can't be read here. If you didn't do this, contact your administrator.")
                    // A removed device must not reconnect.
                    closeSocket(reconnect = false)
                }
            }
    }

    // ---- messages ----------------------------------------------------

    // Messages without a sequence number sort near the end.
    fun sortKey(m: Nc2Msg): Long {
        // Positive sequence numbers sort as themselves.
        if (m.seq > 0L) return m.seq
        return Long.MAX_VALUE - 2
    }
}
