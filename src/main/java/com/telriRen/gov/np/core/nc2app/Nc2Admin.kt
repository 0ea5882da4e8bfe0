/*
 * Runs the admin flows that change a signed, versioned device list. Genesis builds version 1.
 * Linking, removal and recovery-code changes each build version ver+1, which points to the current
 * head's hash. Each list is signed with the approval-key seed and this device's key, posted to the
 * server, then accepted locally. State-changing work runs under Nc2.mutex, and the Locked helpers
 * here are only called inside that lock. Seeds are zeroed in finally blocks. Linking spans two
 * phones: the new device starts a session and shows a code, the approving phone reviews it and
 * seals a bundle, and the new device opens that bundle.
 */
package com.telriRen.gov.np.core.nc2app

import android.app.KeyguardManager
import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.biometric.BiometricManager
import com.telriRen.gov.np.core.nc2.DL
import com.telriRen.gov.np.core.nc2.DLDevice
import com.telriRen.gov.np.core.nc2.DLState
import com.telriRen.gov.np.core.nc2.DLStore
import com.telriRen.gov.np.core.nc2.DeviceList
import com.telriRen.gov.np.core.nc2.Epoch
import com.telriRen.gov.np.core.nc2.History
import com.telriRen.gov.np.core.nc2.Link
import com.telriRen.gov.np.core.nc2.LinkBundle
import com.telriRen.gov.np.core.nc2.Nc2Exception
import com.telriRen.gov.np.core.nc2.Nc2Keystore
import com.telriRen.gov.np.core.nc2.Prim
import com.telriRen.gov.np.core.nc2.RcKeys
import com.telriRen.gov.np.core.nc2.Recovery
import com.telriRen.gov.np.core.nc2.SpkOps
import com.telriRen.gov.np.core.nc2.Statements
import com.telriRen.gov.np.core.nc2.hex
import com.telriRen.gov.np.notes.NotesKeys
import javax.crypto.Cipher
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Device administration for secure messaging: the approval key, device-list changes,
 * device linking and the recovery code. */
object Nc2Admin {

    /**
     * Two minutes. reviewLink refuses a code once more than this has passed on the
     * elapsed-realtime clock since the link screen opened.
     */
    const val LINK_SCREEN_WINDOW_MS = 120_000L

    /**
     * Turns a numeric platform field into a display label. Unknown values fall back to "Device",
     * and so does 0, which optInt returns when the field is absent.
     */
    fun platformName(p: Int): String = when (p) {
        1 -> "iPhone"; 2 -> "Android phone"; 3 -> "Web browser"; 4 -> "Desktop app"
        else -> "Device"
    }

    /** null = this phone can approve devices; otherwise the reason it cannot (no screen lock). */
    fun approverBlocker(ctx: Context): String? {
        // isDeviceSecure is true when a PIN, pattern or password is set. Only then does this phone
        // count as able to approve.
        val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return if (km.isDeviceSecure) null else "Set a screen lock to approve devices on this phone"
    }

    /**
     * True only when canAuthenticate reports BIOMETRIC_SUCCESS for the strong class. Any other
     * result gives false, including no enrolment or no hardware.
     */
    fun strongBiometric(ctx: Context): Boolean =
        BiometricManager.from(ctx).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG,
        ) == BiometricManager.BIOMETRIC_SUCCESS

    /** Create the AK keystore key (strong biometric when available) and return a cipher
     * for sealing the approval key. */
    fun newAkEncryptCipher(ctx: Context): Cipher {
        // The keystore key must exist before akCipher can build an encrypting cipher for it, so
        // creation comes first.
        Nc2Keystore.createAkKey(strongBiometricEnrolled = strongBiometric(ctx))
        return Nc2Keystore.akCipher(encrypt = true)
    }

    fun akDecryptCipher(ctx: Context): Cipher {
        // The sealed seed's IV doubles as the marker that a sealed approval key exists. When it is
        // missing, this fails before any decrypt cipher is built.
        val iv = Nc2Keystore.akSealedIv(ctx)
            ?: throw Nc2Failure("This phone does not hold the approval key")
        return Nc2Keystore.akCipher(encrypt = false, iv = iv)
    }

    /**
     * Uses the same IV check as akDecryptCipher. When this returns true, that method will not fail
     * for want of an IV.
     */
    fun holdsAk(ctx: Context): Boolean = Nc2Keystore.akSealedIv(ctx) != null

    /** A fresh 16-byte recovery code. */
    fun newRecoveryCode(): ByteArray = Prim.random(16)

    // ---- Genesis ----------------------------------------------------------------------
    suspend fun genesis(authEncrypt: Cipher, rcCode: ByteArray?) {
        // The whole setup runs under the shared mutex, so no other list change or link can
        // interleave with it.
        Nc2.mutex.withLock {
            val keys = Nc2.dk ?: throw Nc2Failure("Secure storage is unavailable")
            val uid = Nc2.me
            // Genesis is only valid in the NeedsGenesis phase. A second call, or a call after
            // linking, throws before any key is made.
            if (Nc2.status.value.phase != Nc2.Phase.NeedsGenesis)
                throw Nc2Failure("Secure messaging is already set up")
            // When hasClock is false, a challenge round-trip is made first, ahead of the serverNow
            // reads below.
            if (!Nc2.hasClock()) Nc2.challengeLocked()
            // A fresh 32-byte approval seed. Only its public key goes into the list, and the seed
            // itself is zeroed in the finally block.
            val akSeed = Prim.random(32)
            try {
                val now = Nc2.serverNow()
                val rc = rcCode?.let { Recovery.rcKeys(it) }
                // Version 1 has no previous list, so its previous-hash field is 32 zero bytes.
                // This device is the only entry, with platform 2 ("Android phone" in
                // platformName). Recovery keys are included only when rcCode was given.
                val dl0 = DeviceList(
                    uid, 1, ByteArray(32), Prim.edPub(akSeed), now, 0, keys.id,
                    rc?.let { RcKeys(it.sigPub, it.boxPub) }, null, null,
                    listOf(DLDevice(keys.id, keys.dskPub, 2, 1, Prim.floorHour(now), 0)),
                )
                // The list carries two signatures, one from the approval seed and one from this
                // device's signing seed.
                val sdl = DL.signDl(dl0, akSeed, keys.dskSeed)
                try {
                    Nc2.http(
                        "POST", "/v2/devices/list",
                        JSONObject().put("sdl", Nc2.b64(sdl)),
                    )
                } catch (e: Nc2HttpException) {
                    // A 409 with "cas" means the server already holds a list for this account. The
                    // phase moves to NeedsLink so the UI offers linking instead of setup.
                    if (e.code == 409 && e.err == "cas") {
                        Nc2.setStatus(Nc2.Phase.NeedsLink)
                        throw Nc2Failure("Another device finished setup first. Link this phone from it instead.")
                    }
                    // Other refusals show the server's error string, or the HTTP code when that
                    // string is empty.
                    throw Nc2Failure("Setup failed (${e.err.ifEmpty { e.code.toString() }})")
                }
                // No store exists yet for this user before genesis, so one is created on demand.
                val dlStore = Nc2.dls.getOrPut(uid) { DLStore(uid) }
                // The server already holds the list at this point. A local verification failure
                // still stops setup before the seed is sealed or any epoch is minted.
                val accepted = Nc2.acceptLocked(dlStore, sdl)
                    ?: throw Nc2Failure("Setup could not be verified")
                // Records the hash of version 1 under the same produced:<ver> key scheme that
                // publishLocked uses.
                Nc2.store?.putKv("produced:1", accepted.hash)
                // Seal AK on this phone and mint the first epoch.
                Nc2Keystore.storeAkSeed(Nc2.app, authEncrypt, akSeed)
                // Epoch 1 has no predecessors. Its time is the later of the two server-time reads,
                // so it is never earlier than the list's timestamp.
                val e0 = History.mintEpoch(1, emptyList(), maxOf(Nc2.serverNow(), now))
                installEpochLocked(e0)
                // A backup is written only when a recovery code was supplied. It is tagged with
                // list version 1.
                if (rc != null) putBackupLocked(akSeed, 1, rc.boxPub)
                // Refresh errors are ignored here; classification continues with whatever is
                // cached.
                try { Nc2.refreshUsersLocked(listOf(uid)) } catch (_: Throwable) {}
                Nc2.classifyOwnLocked(emptyMap())
            } finally {
                Prim.zero(akSeed)
            }
        }
        // Runs after the lock is released, because afterActive is not part of the locked setup.
        if (Nc2.isActive()) Nc2.afterActive()
    }

    /**
     * Stores the epoch under the hex of its ep in the in-memory map, then persists it. Each step
     * is skipped silently when rc or store is null.
     */
    private fun installEpochLocked(e: Epoch) {
        Nc2.rc?.epochs?.put(hex(e.ep), e)
        Nc2.store?.putEpoch(e)
    }

    /** Uploads a fresh approval-key backup sealed to the recovery box key. Failures are
     * logged, not thrown. */
    private suspend fun putBackupLocked(akSeed: ByteArray, dl1Ver: Long, rcBoxPub: ByteArray) {
        // Returns without uploading when keys, the epoch map or a challenge is missing. Every
        // failure is only logged.
        try {
            val dkv = Nc2.dk ?: return
            val envs = Nc2.rc?.epochs?.values?.toList() ?: return
            val bb = Recovery.backupSeal(Nc2.me, dl1Ver, envs, rcBoxPub, akSeed)
            // The challenge's first component is the nonce. The signature binds the user, the list
            // version, the sealed blob and that nonce.
            val (nonce) = Nc2.challengeLocked() ?: return
            val sig = dkv.sign(Statements.backupPutMsg(Nc2.me, dl1Ver, bb, nonce))
            Nc2.http(
                "PUT", "/v2/ak/backup",
                JSONObject().put("bb", Nc2.b64(bb)).put("nonce", Nc2.b64(nonce)).put("sig", Nc2.b64(sig)),
            )
        } catch (e: Throwable) {
            Log.w("NC2", "backup put failed: ${e.message}")
        }
        // Notes keys follow the same backup; their failure is ignored.
        try { NotesKeys.onAkBackup(akSeed, dl1Ver, rcBoxPub) } catch (_: Throwable) {}
    }

    /**
     * Any failure to unseal becomes one generic Nc2Failure, whatever its cause.
     */
    private fun unlock(authDecrypt: Cipher): ByteArray = try {
        Nc2Keystore.unlockAkSeed(Nc2.app, authDecrypt)
    } catch (_: Throwable) {
        throw Nc2Failure("Couldn't unlock the approval key on this phone")
    }

    /** Publish and verify one signed device-list version; maps the server's refusals to
     * user-facing messages. */
    private suspend fun publishLocked(sdl: ByteArray): DLState {
        // Only HTTP refusals are mapped to messages here; other exceptions from the call propagate
        // unchanged.
        try {
            Nc2.http("POST", "/v2/devices/list", JSONObject().put("sdl", Nc2.b64(sdl)))
        } catch (e: Nc2HttpException) {
            val msg = when {
                e.code == 409 && e.err == "cas" ->
                    "Your device list changed on another device. Try again."
                e.code == 409 && e.err == "use_propose" ->
                    "This change needs a second approval (your other approving phone or recovery code)."
                e.code == 423 -> "Your account is frozen. Contact your recovery contact."
                else -> "The change was refused (${e.err.ifEmpty { e.code.toString() }})"
            }
            throw Nc2Failure(msg)
        }
        // getValue throws when no store exists for this user. The shown callers check Nc2.dls[uid]
        // before they reach this point.
        val accepted = Nc2.acceptLocked(Nc2.dls.getValue(Nc2.me), sdl)
            ?: throw Nc2Failure("The change could not be verified")
        // Saves the accepted hash per version, for example produced:5 after publishing version 5.
        Nc2.store?.putKv("produced:${accepted.dl.ver}", accepted.hash)
        return accepted
    }

    // ---- New device: show a link code and complete the link --------------------------
    suspend fun startLink(): Nc2LinkSession {
        // The lock covers only session setup. The socket connects after the lock is released.
        val qr = Nc2.mutex.withLock {
            val keys = Nc2.dk ?: throw Nc2Failure("Secure storage is unavailable")
            if (!Nc2.hasClock()) Nc2.challengeLocked()
            val spk = Nc2.currentSpk() ?: throw Nc2Failure("No prekey on this device")
            val r = try {
                Nc2.http("POST", "/v2/link/start", JSONObject())
            } catch (e: Nc2HttpException) {
                throw Nc2Failure(if (e.code == 429) "Too many attempts. Wait a few minutes."
                else "Couldn't start linking (${e.err.ifEmpty { e.code.toString() }})")
            }
            // The link id is issued by the server.
            val linkId = Nc2.unb64(r.getString("link_id"))
            // The 16-byte secret s16 is not part of the start request. It reaches the approving
            // phone only inside the code, and both sides later feed it into seal and open.
            val s16 = Prim.random(16)
            // The fingerprint binds this device's public key to its current prekey id and expiry.
            // reviewLink recomputes it from the server's copy of the request.
            val fp = Link.linkFp(keys.dskPub, spk.pub, spk.spkId, spk.exp)
            // This flag is cleared by cancelLink and completeLink.
            Nc2.linkOpen = true
            // expires_ms becomes 0 when the server omits it.
            Nc2LinkSession(linkId, s16, Link.linkQr(linkId, s16, fp), r.optLong("expires_ms"))
        }
        Nc2.connectSocket()
        return qr
    }

    /**
     * HTTP 410 maps to "expired" and any other HTTP error to "error". A missing state gives an
     * empty string. Exceptions that are not HTTP errors propagate.
     */
    suspend fun linkState(s: Nc2LinkSession): String = try {
        Nc2.http("GET", "/v2/link/${Nc2.b64(s.linkId)}").optString("state")
    } catch (e: Nc2HttpException) {
        if (e.code == 410) "expired" else "error"
    }

    suspend fun cancelLink(s: Nc2LinkSession) {
        // The flag is cleared before the server call, so the local session ends even when the
        // cancel request fails.
        Nc2.linkOpen = false
        try { Nc2.http("POST", "/v2/link/${Nc2.b64(s.linkId)}/cancel", JSONObject()) } catch (_: Throwable) {}
    }

    suspend fun completeLink(s: Nc2LinkSession) {
        // The link state is fetched outside the lock. A missing bundle means the approving phone
        // has not approved yet.
        val r = Nc2.http("GET", "/v2/link/${Nc2.b64(s.linkId)}")
        val b = r.optJSONObject("bundle") ?: throw Nc2Failure("The link is not approved yet")
        Nc2.mutex.withLock {
            val keys = Nc2.dk ?: throw Nc2Failure("Secure storage is unavailable")
            val uid = Nc2.me
            val st = Nc2.dls.getOrPut(uid) { DLStore(uid) }
            // When refresh fails, the own chain is loaded from local data instead, so a head may
            // still be available.
            try { Nc2.refreshUsersLocked(listOf(uid)) } catch (_: Throwable) { Nc2.loadOwnChainFromMineLocked() }
            // Link.open checks the bundle against the current list head, so the head is required.
            val dlHead = st.head ?: throw Nc2Failure("Couldn't verify your device list")
            val spk = Nc2.currentSpk() ?: throw Nc2Failure("No prekey on this device")
            val bundle = try {
                // Opens the bundle with this device's prekey, s16 and the link id. Any
                // verification error aborts before anything is installed.
                Link.open(
                    spk, keys.id, s.s16, s.linkId,
                    Nc2.unb64(b.getString("e_pub")), Nc2.unb64(b.getString("n")),
                    Nc2.unb64(b.getString("ct")), Nc2.unb64(b.getString("sig_a")), dlHead,
                )
            } catch (e: Nc2Exception) {
                throw Nc2Failure("Linking was stopped: the approval could not be verified (${e.code}). Someone may be interfering.")
            }
            // Every epoch carried in the bundle is installed in memory and in the store.
            for (e in bundle.epochs) installEpochLocked(e)
            // The new device does not keep the approval key.
            bundle.akSeed?.let { Prim.zero(it) }
            Nc2.linkOpen = false
            Nc2.classifyOwnLocked(emptyMap())
        }
        if (Nc2.isActive()) Nc2.afterActive()
    }

    // ---- Approving phone: review and approve a link ------------------------------------
    suspend fun reviewLink(qr: String, screenOpenedAtElapsed: Long): Nc2LinkReview {
        // The window is measured on elapsedRealtime, which keeps counting through sleep. A screen
        // left open for three minutes is refused.
        if (SystemClock.elapsedRealtime() - screenOpenedAtElapsed > LINK_SCREEN_WINDOW_MS)
            throw Nc2Failure("This screen timed out. Go back and open Link a device again.")
        // The code must have exactly five colon-separated fields: nc2link, version 1, then the
        // base64 link id, s16 and fingerprint.
        val parts = qr.trim().split(":")
        if (parts.size != 5 || parts[0] != "nc2link" || parts[1] != "1")
            throw Nc2Failure("That is not a device link code")
        val (linkId, s16, fp) = try {
            Triple(Nc2.unb64(parts[2]), Nc2.unb64(parts[3]), Nc2.unb64(parts[4]))
        } catch (_: Throwable) {
            throw Nc2Failure("That is not a device link code")
        }
        // These sizes match what startLink produces: 16-byte link id, 16-byte s16, 32-byte
        // fingerprint.
        if (linkId.size != 16 || s16.size != 16 || fp.size != 32)
            throw Nc2Failure("That is not a device link code")
        val r = try {
            Nc2.http("GET", "/v2/link/${Nc2.b64(linkId)}")
        } catch (e: Nc2HttpException) {
            throw Nc2Failure(if (e.code == 410) "This link code expired. Start again on the new device."
            else "Couldn't load the link request")
        }
        val nd = r.getJSONObject("new_device")
        val dskPub = Nc2.unb64(nd.getString("dsk_pub"))
        val devN = Nc2.unb64(nd.getString("device_id"))
        // The device id must derive from the key in the request.
        if (!Statements.deviceId(dskPub).contentEquals(devN))
            throw Nc2Failure("Linking was stopped: the device keys don't match")
        val spk = try {
            // The prekey record must be signed under the new device's key. It is checked against
            // both server time and local time.
            SpkOps.verifySpkRecord(Nc2.unb64(nd.getString("spk")), dskPub, Nc2.serverNow(), System.currentTimeMillis())
        } catch (e: Nc2Exception) {
            throw Nc2Failure("Linking was stopped: the new device's key is not valid (${e.code})")
        }
        // Recomputes the fingerprint from the server's copy of the request. ctEq compares it in
        // constant time with the one scanned from the screen.
        val expected = Link.linkFp(dskPub, spk.pub, spk.spkId, spk.exp)
        if (!Prim.ctEq(expected, fp))
            throw Nc2Failure("Linking was stopped: the code doesn't match the request. Someone may be intercepting it.")
        // A missing platform gives 0, a missing city an empty string, and a missing created_ms 0.
        return Nc2LinkReview(
            linkId, s16, devN, dskPub, nd.optInt("platform"), spk,
            r.optString("city"), r.optLong("created_ms"),
        )
    }

    /** Deny a pending link request and clear it from the pending screen when it is the one shown. */
    suspend fun denyLink(linkId: ByteArray) {
        // Server errors are swallowed. The local request is cleared only when it is the one being
        // shown.
        try { Nc2.http("POST", "/v2/link/${Nc2.b64(linkId)}/deny", JSONObject()) } catch (_: Throwable) {}
        if (Nc2.linkRequest.value?.linkId == Nc2.b64(linkId)) Nc2.linkRequest.value = null
    }

    suspend fun approveLink(r: Nc2LinkReview, historyAll: Boolean, authDecrypt: Cipher) {
        Nc2.mutex.withLock {
            val keys = Nc2.dk ?: throw Nc2Failure("Secure storage is unavailable")
            val uid = Nc2.me
            // Unlike genesis, a refresh failure here aborts the approval.
            Nc2.refreshUsersLocked(listOf(uid))
            val st = Nc2.dls[uid] ?: throw Nc2Failure("Couldn't verify your device list")
            val dl = st.head ?: throw Nc2Failure("Couldn't verify your device list")
            val mine = dl.dl.dev(keys.id)
            if (mine == null || !mine.approver)
                throw Nc2Failure("Only an approving phone can link devices")
            // Refuses when the list already has 16 or more devices, so approving adds at most the
            // sixteenth.
            if (dl.dl.devices.size >= 16)
                throw Nc2Failure("You already have the maximum number of linked devices")
            // The seed is unlocked only after the approver and size checks have passed.
            val akSeed = unlock(authDecrypt)
            var minted: Epoch? = null
            try {
                // The unlocked seed must derive the list's current approval public key. A seed
                // from an older key stops here.
                if (!Prim.ctEq(Prim.edPub(akSeed), dl.dl.akPub))
                    throw Nc2Failure("This phone's approval key is out of date")
                val now = Nc2.serverNow()
                val verN = dl.dl.ver + 1
                // With full history hMthr is 0; otherwise it is the current server time. The new
                // device entry and the bundle both carry this value.
                val hMthr = if (historyAll) 0L else now
                val dl1 = DeviceList(
                    uid, verN, dl.hash, dl.dl.akPub, now, 0, keys.id, dl.dl.rc, null, null,
                    dl.dl.devices + DLDevice(r.devN, r.dskPubN, r.platform, 0, Prim.floorHour(now), hMthr),
                )
                val dl1Bytes = DL.signDl(dl1, akSeed, keys.dskSeed)
                // The signer self-verifies against the stored head before the bundle exists.
                val dl1Dec = DL.verifyDl(dl1Bytes, dl, Nc2.serverNow(), uid)
                val mintedEpochs = Nc2.rc?.epochs?.values?.toList() ?: emptyList()
                // With full history the newest 64 epochs travel in the bundle; otherwise a
                // fresh epoch is minted for the new device.
                val installed: List<Epoch>
                if (historyAll) {
                    // The device receives the epochs available from time 0, trimmed to the newest
                    // 64. With 70 epochs, the oldest 6 are dropped.
                    installed = History.epochsForDevice(mintedEpochs, 0).takeLast(64)
                } else {
                    // The fresh epoch is tied to the new version and to the existing epochs. It is
                    // installed locally only after the server accepts the approval.
                    val fresh = History.mintEpoch(verN, mintedEpochs, maxOf(Nc2.serverNow(), now))
                    installed = listOf(fresh)
                    minted = fresh
                }
                val bundle = LinkBundle(dl.dl.akPub, verN, dl1Dec.hash, keys.id, installed, hMthr, null)
                // Seals the bundle to the new device's prekey, bound to s16 and the link id, and
                // signs it with this device's key.
                val sealed = Link.seal(
                    keys.dskSeed, r.devN, r.spk.spkId, r.spk.pub, r.s16, r.linkId,
                    Link.encodeBundle(bundle),
                )
                val body = JSONObject()
                    .put("sdl", Nc2.b64(dl1Bytes))
                    .put(
                        "bundle", JSONObject()
                            .put("e_pub", Nc2.b64(sealed.ePub))
                            .put("n", Nc2.b64(sealed.n))
                            .put("ct", Nc2.b64(sealed.ct))
                            .put("sig_a", Nc2.b64(sealed.sigA)),
                    )
                try {
                    // The new list and the sealed bundle are posted in one request.
                    Nc2.http("POST", "/v2/link/${Nc2.b64(r.linkId)}/approve", body)
                } catch (e: Nc2HttpException) {
                    throw Nc2Failure(
                        when {
                            e.code == 410 -> "This link code expired. Start again on the new device."
                            e.code == 409 && e.err == "cas" ->
                                "Your device list changed on another device. Try again."
                            // Any 409 other than "cas" is reported as needing a second approval.
                            e.code == 409 -> "This change needs a second approval."
                            else -> "Linking failed (${e.err.ifEmpty { e.code.toString() }})"
                        },
                    )
                }
                // The join is in: adopt the DL, install history, advance the backup.
                Nc2.acceptLocked(Nc2.dls.getValue(uid), dl1Bytes)?.let { Nc2.store?.putKv("produced:${it.dl.ver}", it.hash) }
                // A minted epoch is installed only after the server accepted the join.
                minted?.let { installEpochLocked(it) }
                // The backup advances to the new version only when the list has recovery keys.
                dl.dl.rc?.let { putBackupLocked(akSeed, verN, it.boxPub) }
            } finally {
                Prim.zero(akSeed)
            }
            // Send the freshly minted epoch to the account's other devices; failures are ignored.
            if (minted != null) {
                try {
                    Nc2.refreshUsersLocked(listOf(uid))
                    val others = Nc2.dls[uid]?.head?.dl?.devices.orEmpty()
                        .filter { !it.id.contentEquals(keys.id) && !it.id.contentEquals(r.devN) }
                    for (dev in others) Nc2.sendHkLocked(dev.id, listOf(minted))
                } catch (_: Throwable) {}
            }
            // Consume the screen's pending request only when it is THIS request.
            if (Nc2.linkRequest.value?.linkId == Nc2.b64(r.linkId)) Nc2.linkRequest.value = null
        }
    }

    // ---- Devices screen --------------------------------------------------------------
    suspend fun devices(): List<Nc2DeviceRow> = Nc2.mutex.withLock {
        // With no device keys the screen is empty.
        val keys = Nc2.dk ?: return@withLock emptyList()
        // Rows come from the server chain's JSON. Approver status, added time and hf come from the
        // signed list head, when that device is in it.
        val chain = Nc2.loadOwnChainFromMineLocked()
        val dlv = Nc2.dls[Nc2.me]?.head?.dl
        val arr = chain.optJSONArray("devices") ?: JSONArray()
        val rows = mutableListOf<Nc2DeviceRow>()
        for (i in 0 until arr.length()) {
            val d = arr.getJSONObject(i)
            val st = d.optString("state")
            // Devices that have left or were removed are not shown.
            if (st == "left" || st == "removed") continue
            val deviceIdB64 = d.getString("device_id")
            // dv is null when the id does not decode or is not in the signed list; listed is then
            // false and approver is false.
            val dv = dlv?.let { l -> try { l.dev(Nc2.unb64(deviceIdB64)) } catch (_: Throwable) { null } }
            rows.add(
                Nc2DeviceRow(
                    deviceIdB64, d.optInt("platform"),
                    if (d.isNull("label")) "" else d.optString("label"),
                    st, d.optLong("last_seen_ms"),
                    approver = dv?.approver == true,
                    addedMs = dv?.added ?: 0L, hfMs = dv?.hf ?: 0L,
                    listed = dv != null,
                    self = deviceIdB64 == Nc2.b64(keys.id),
                ),
            )
        }
        // Approvers come first, then labels in descending order, so among non-approvers "Tablet"
        // comes before "Laptop".
        rows.sortedWith(compareByDescending<Nc2DeviceRow> { it.approver }.thenByDescending { it.label })
    }

    /** Remove a device that is not an approving phone, then move to a fresh epoch. */
    suspend fun removeDevice(idB64: String, authDecrypt: Cipher) {
        Nc2.mutex.withLock {
            val keys = Nc2.dk ?: throw Nc2Failure("Secure storage is unavailable")
            val uid = Nc2.me
            Nc2.refreshUsersLocked(listOf(uid))
            val st = Nc2.dls[uid] ?: throw Nc2Failure("Couldn't verify your device list")
            val dl = st.head ?: throw Nc2Failure("Couldn't verify your device list")
            val mine = dl.dl.dev(keys.id)
            if (mine == null || !mine.approver)
                throw Nc2Failure("Only an approving phone can remove devices")
            // The target must be in the signed head, not only in the server's chain.
            val target = dl.dl.dev(Nc2.unb64(idB64)) ?: throw Nc2Failure("That device is not in your device list")
            if (target.id.contentEquals(keys.id)) throw Nc2Failure("Use Remove this device instead")
            // Removing another approver needs a second approval, which this path refuses.
            if (target.approver)
                throw Nc2Failure("Removing another approving phone needs a second approval. This is not available on this phone yet.")
            val akSeed = unlock(authDecrypt)
            val epoch = try {
                if (!Prim.ctEq(Prim.edPub(akSeed), dl.dl.akPub))
                    throw Nc2Failure("This phone's approval key is out of date")
                val now = Nc2.serverNow()
                val verN = dl.dl.ver + 1
                val dl1 = DeviceList(
                    uid, verN, dl.hash, dl.dl.akPub, now, 0, keys.id, dl.dl.rc, null, null,
                    dl.dl.devices.filter { !it.id.contentEquals(target.id) },
                )
                val sdl = DL.signDl(dl1, akSeed, keys.dskSeed)
                // Publishing comes before minting, so a refused removal leaves no new epoch.
                publishLocked(sdl)
                // The fresh epoch is minted for the new version from the existing epochs.
                val fresh = History.mintEpoch(
                    verN, Nc2.rc?.epochs?.values?.toList() ?: emptyList(), maxOf(Nc2.serverNow(), now),
                )
                installEpochLocked(fresh)
                dl.dl.rc?.let { putBackupLocked(akSeed, verN, it.boxPub) }
                fresh
            } finally {
                Prim.zero(akSeed)
            }
            // Send the new epoch to the remaining devices; failures are ignored.
            try {
                Nc2.refreshUsersLocked(listOf(uid))
                val others = Nc2.dls[uid]?.head?.dl?.devices.orEmpty()
                for (dev in others) {
                    if (!dev.id.contentEquals(keys.id)) Nc2.sendHkLocked(dev.id, listOf(epoch))
                }
            } catch (_: Throwable) {}
        }
    }

    /** Suspend a device on the server; no device-list signature is needed. */
    suspend fun suspendDevice(idB64: String) {
        try {
            // The id is placed into the path exactly as given.
            Nc2.http("POST", "/v2/devices/$idB64/suspend", JSONObject())
        } catch (e: Nc2HttpException) {
            throw Nc2Failure("Couldn't suspend the device (${e.err.ifEmpty { e.code.toString() }})")
        }
    }

    /** Remove THIS device: revoke self, unlink, drop every stored secret. */
    suspend fun leaveThisDevice() {
        Nc2.mutex.withLock {
            // With no device keys there is nothing to revoke.
            val keys = Nc2.dk ?: return@withLock
            val now = Nc2.serverNow()
            // The leave statement binds the user, this device id and the server-time timestamp.
            val sig = keys.sign(Statements.leaveMsg(Nc2.me, keys.id, now))
            try {
                Nc2.http(
                    "POST", "/v2/devices/leave",
                    JSONObject()
                        .put("device_id", Nc2.b64(keys.id)).put("ts", now).put("sig", Nc2.b64(sig)),
                )
            } catch (e: Nc2HttpException) {
                // Local state is kept when the server refuses the removal.
                throw Nc2Failure("Couldn't remove this device (${e.err.ifEmpty { e.code.toString() }})")
            }
            // The socket is closed without reconnecting before the local state is torn down.
            Nc2.closeSocket(reconnect = false)
            // Everything local dies: AK, the store file, identity material in memory.
            Nc2Keystore.deleteAk(Nc2.app)
            runCatching { Nc2.store?.db?.close() }
            Nc2.store = null
            Nc2.dk = null
            Nc2.rc = null
            Nc2.dls.clear()
            Nc2.keyViews.clear()
            // Every file under the keystore directory is deleted.
            Nc2Keystore.dir(Nc2.app).listFiles()?.forEach { it.deleteRecursively() }
            // The phase ends as Off.
            Nc2.setStatus(Nc2.Phase.Off)
        }
    }

    // ---- Recovery code ----------------------------------------------------------------
    fun hasRecoveryCode(): Boolean =
        Nc2.dls[Nc2.me]?.head?.dl?.rc != null

    /** Set or replace the recovery code. Replacing needs the current code, whose key signs
     * the change together with the approval key. */
    suspend fun setRecoveryCode(newCode: ByteArray, currentCode: String?, authDecrypt: Cipher) {
        Nc2.mutex.withLock {
            val keys = Nc2.dk ?: throw Nc2Failure("Secure storage is unavailable")
            val uid = Nc2.me
            Nc2.refreshUsersLocked(listOf(uid))
            val st = Nc2.dls[uid] ?: throw Nc2Failure("Couldn't verify your device list")
            val dl = st.head ?: throw Nc2Failure("Couldn't verify your device list")
            val mine = dl.dl.dev(keys.id)
            if (mine == null || !mine.approver)
                throw Nc2Failure("Only an approving phone can change the recovery code")
            val currentRc = dl.dl.rc
            // When a code is already set, the current code must be given. An undecodable code and
            // a code whose signing key differs from the list's both produce the same mismatch
            // message.
            val oldSigSeed: ByteArray? = if (currentRc != null) {
                val decoded = try {
                    Recovery.rcDecode(currentCode ?: "")
                } catch (_: Nc2Exception) {
                    throw Nc2Failure("That recovery code doesn't match")
                }
                val presented = Recovery.rcKeys(decoded)
                if (!Prim.ctEq(presented.sigPub, currentRc.sigPub))
                    throw Nc2Failure("That recovery code doesn't match")
                // This signing seed co-signs the change and is zeroed in the finally block.
                presented.signSeed
            } else {
                // Setting a first code while more than one approver exists is refused here.
                if (dl.dl.approvers().size > 1)
                    throw Nc2Failure(
                        "Setting a recovery code needs your other approving phone. " +
                            "This is not available on this phone yet.",
                    )
                null
            }
            val akSeed = unlock(authDecrypt)
            try {
                if (!Prim.ctEq(Prim.edPub(akSeed), dl.dl.akPub))
                    throw Nc2Failure("This phone's approval key is out of date")
                val now = Nc2.serverNow()
                val verN = dl.dl.ver + 1
                val nrc = Recovery.rcKeys(newCode)
                val dl1 = DeviceList(
                    uid, verN, dl.hash, dl.dl.akPub, now, 0, keys.id,
                    RcKeys(nrc.sigPub, nrc.boxPub), null, null, dl.dl.devices,
                )
                // A replacement carries a third signature from the old code's key. A first code is
                // signed only by the approval seed and this device's seed.
                val sdl = if (oldSigSeed == null) DL.signDl(dl1, akSeed, keys.dskSeed)
                else DL.signDl(dl1, akSeed, keys.dskSeed, oldSigSeed, 2)
                publishLocked(sdl)
                // The backup is sealed to the new recovery key.
                putBackupLocked(akSeed, verN, nrc.boxPub)
            } finally {
                Prim.zero(akSeed)
                oldSigSeed?.let { Prim.zero(it) }
            }
        }
    }
}
