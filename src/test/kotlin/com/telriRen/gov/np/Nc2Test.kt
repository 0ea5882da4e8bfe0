package com.telriRen.gov.np

import android.hardware.biometrics.BiometricManager
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import backend.nc2
import com.telriRen.gov.np.core.SessionSecret
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.nc2.Codec
import com.telriRen.gov.np.core.nc2.DL
import com.telriRen.gov.np.core.nc2.DLDevice
import com.telriRen.gov.np.core.nc2.DeviceKeys
import com.telriRen.gov.np.core.nc2.DeviceList
import com.telriRen.gov.np.core.nc2.Link
import com.telriRen.gov.np.core.nc2.SpkOps
import com.telriRen.gov.np.core.nc2.Statements
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import com.telriRen.gov.np.core.nc2.Nc2Exception
import com.telriRen.gov.np.core.nc2.Nc2File
import com.telriRen.gov.np.core.nc2.Prim
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import com.telriRen.gov.np.core.nc2app.stopSession
import com.telriRen.gov.np.ui.screens.genesisFlowFinish
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** Secure messaging: first-device setup, the recovery code, linked devices, the alarm band and sign-out. */
@RunWith(RobolectricTestRunner::class)
class Nc2Test {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    /** Signs [phone] in on a phone with no secure-messaging state and waits until it asks for first-device setup. */
    private fun signedIn(phone: String): String {
        FakeAndroidKeyStore.install()
        // Nc2 is one object for the test run; each test is a new phone (its socket closes as at sign-out).
        runBlocking { Nc2.closeSocket(false); stopSession(); runCatching { Nc2.store?.db?.close() }; Nc2.store = null; Nc2.dk = null }
        val (userId, token) = app.storeSession(phone)
        SessionSecret.write(app.ctx, token)          // what sign-in keeps, as the app does (its store outlives a test)
        Shadow.extract<ShadowBiometricManager>(app.ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        app.start()
        compose.waitUntil(20_000) { Nc2.status.value.phase == Nc2.Phase.NeedsGenesis }
        return userId
    }

    /** First-device setup as the setup screen finishes it after the fingerprint: genesis with [rc]. */
    private fun setUpPhone(rc: ByteArray?): Pair<Int, String?> {
        val step = mutableIntStateOf(1)
        val error = mutableStateOf<String?>(null)
        runBlocking { genesisFlowFinish(Nc2Admin.newAkEncryptCipher(app.ctx), rc, step, error, mutableStateOf(true)) }
        return step.intValue to error.value
    }

    private fun fingerprint() {
        compose.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null || run { app.texts(); false } }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
    }

    /**
     * Another phone signed in as [phone]: it speaks the NC2 device protocol to the stand-in over its
     * own session, with keys and signed records made by the app's own nc2 code (one Nc2 object per run).
     */
    private inner class OtherPhone(phone: String) {
        val user: String
        private val token: String
        val keys = DeviceKeys.generate(2)
        val spk = keys.newSpk(1, System.currentTimeMillis())
        init {
            val v = runBlocking { Api.startOtp(phone); Api.verifyOtp(phone, app.backend.otpCodes.getValue(phone)) }
            user = v.user_id; token = v.session_token
        }

        fun http(method: String, path: String, body: JSONObject? = null): JSONObject {
            val req = Request.Builder().url(app.backend.url + path).header("Authorization", "Bearer $token")
                .method(method, body?.toString()?.toRequestBody("application/json".toMediaType())).build()
            OkHttpClient().newCall(req).execute().use { r ->
                val text = r.body!!.string()
                assertTrue("$method $path: ${r.code} $text", r.isSuccessful)
                return JSONObject(text)
            }
        }

        /** Registers this device as the app does (challenge, proof of key, signed prekey); returns its state. */
        fun register(): String {
            val nonce = Codec.b64uDec(http("GET", "/v2/devices/challenge").getString("nonce"))
            return http("POST", "/v2/devices/register", JSONObject()
                .put("dsk_pub", Codec.b64uEnc(keys.dskPub)).put("platform", 2).put("label", "Tablet")
                .put("spk", Codec.b64uEnc(SpkOps.encodeSpkRecord(keys.id, spk))).put("nonce", Codec.b64uEnc(nonce))
                .put("pop", Codec.b64uEnc(keys.sign(Statements.regMsg(user, nonce, keys.id))))).getString("state")
        }

        /** First-device setup of this account: publishes version 1 of its device list; returns its approval key. */
        fun genesis(): ByteArray {
            val akSeed = Prim.random(32)
            val now = System.currentTimeMillis()
            val dl = DeviceList(user, 1, ByteArray(32), Prim.edPub(akSeed), now, 0, keys.id, null, null, null,
                listOf(DLDevice(keys.id, keys.dskPub, 2, 1, Prim.floorHour(now), 0)))
            http("POST", "/v2/devices/list", JSONObject().put("sdl", Codec.b64uEnc(DL.signDl(dl, akSeed, keys.dskSeed))))
            return Prim.edPub(akSeed)
        }
    }

    @Test fun linkASecondDevice() {
        val me = signedIn("+9779812000001")
        setUpPhone(null)
        compose.waitUntil(20_000) { app.backend.nc2.sockets[me].orEmpty().isNotEmpty() }
        // The new device (a tablet of the same account) registers and shows its link code.
        val tablet = OtherPhone("+9779812000001")
        assertEquals("pending", tablet.register())
        val linkId = Codec.b64uDec(tablet.http("POST", "/v2/link/start", JSONObject()).getString("link_id"))
        val s16 = Prim.random(16)
        val qr = Link.linkQr(linkId, s16, Link.linkFp(tablet.keys.dskPub, tablet.spk.pub, tablet.spk.spkId, tablet.spk.exp))
        // The request reaches this phone, which reviews the tablet's code and approves it.
        app.waitFor("is asking to link to your account", 20_000)
        app.tap("Review")
        app.waitFor("Scan the code shown on the new device.")
        app.type("", qr)
        app.tap("Use code")
        app.waitFor("Approve this device?", 20_000)
        app.tap("Approve")
        fingerprint()
        app.waitFor("Device linked", 20_000)
        // The approval comes back to the tablet: the new list names it, and the sealed bundle opens with its prekey.
        val link = tablet.http("GET", "/v2/link/${Codec.b64uEnc(linkId)}")
        assertEquals("approved", link.getString("state"))
        val chain = app.backend.nc2.chainOf(me).map { Codec.b64uDec(it) }
        assertEquals(2, chain.size)
        val now = System.currentTimeMillis()
        val head = DL.verifyDl(chain[1], DL.verifyDl(chain[0], null, now, me), now, me)
        val b = link.getJSONObject("bundle")
        val bundle = Link.open(tablet.spk, tablet.keys.id, s16, linkId, Codec.b64uDec(b.getString("e_pub")),
            Codec.b64uDec(b.getString("n")), Codec.b64uDec(b.getString("ct")), Codec.b64uDec(b.getString("sig_a")), head)
        assertTrue(bundle.epochs.isNotEmpty())
        assertEquals("active", app.backend.nc2.devicesOf(me).single { it.id == Codec.b64uEnc(tablet.keys.id) }.state)
    }

    @Test fun compareSafetyNumbersWithAContact() {
        val me = signedIn("+9779812000002")
        setUpPhone(null)
        // Sita has secure messaging on her own phone.
        val sita = OtherPhone("+9779812000003")
        sita.register()
        val sitaAk = sita.genesis()
        app.backend.users[sita.user] = buildJsonObject { put("user_id", sita.user); put("display_name", "Sita Rai") }
        app.scenario.onActivity { it.router.activeChatId = sita.user; it.router.go(Screen.SafetyNumber) }
        // What Sita's phone shows: the same number, worked out from her side.
        val myAk = DL.decode(DL.decodeSdl(Codec.b64uDec(app.backend.nc2.chainOf(me)[0])).dlBytes).akPub
        val hers = Statements.safetyNumber(sita.user, sitaAk, me, myAk)
        app.waitFor(hers.take(20).chunked(5).joinToString("   "), 20_000)
        assertTrue(app.texts().contains(hers.drop(40).chunked(5).joinToString("   ")))
        // Scanning her code marks her verified.
        app.tap("Scan their code")
        app.type("", Statements.safetyQr(sita.user, sitaAk, me, myAk))
        app.tap("Use code")
        app.waitFor("The codes match. Sita Rai is verified.", 20_000)
        assertTrue(Nc2.peers.value[sita.user]?.verified == true)
    }

    @Test fun firstDeviceSetupWithRecoveryCode() {
        val me = signedIn("+9779803000001")
        val (step, error) = setUpPhone(Nc2Admin.newRecoveryCode())
        assertNull(error)
        assertEquals(3, step)
        assertEquals(Nc2.Phase.Active, Nc2.status.value.phase)
        assertTrue(Nc2.status.value.approver)
        assertEquals(1, app.backend.nc2.chainOf(me).size)
        assertTrue(app.backend.nc2.backups.containsKey(me))
    }

    @Test fun setTheRecoveryCode() {
        val me = signedIn("+9779803000002")
        setUpPhone(null)
        app.scenario.onActivity { it.router.go(Screen.RecoveryCode) }
        app.waitFor("No recovery code yet")
        app.tap("Set up a recovery code")
        app.tap("I have written it down")
        app.tap("Save recovery code")
        fingerprint()
        app.waitFor("Recovery code saved")
        assertEquals(2, app.backend.nc2.chainOf(me).size)
        assertTrue(app.backend.nc2.backups.containsKey(me))
    }

    @Test fun removeThisDeviceFromLinkedDevices() {
        val me = signedIn("+9779803000003")
        setUpPhone(null)
        app.scenario.onActivity { it.router.go(Screen.LinkedDevices) }
        app.waitFor("This device")
        app.tap("Remove this device")
        app.tap("Remove")
        compose.waitUntil(10_000) { app.router.screen == Screen.Home }
        assertEquals("left", app.backend.nc2.devicesOf(me).first().state)
    }

    @Test fun securityAlarmLeadsToLinkedDevices() {
        signedIn("+9779803000004")
        setUpPhone(null)
        // What the secure socket delivers when the account signs in elsewhere.
        runBlocking { Nc2.handleFrame(JSONObject().put("type", "security-alert").put("kind", "new_session").put("ts", 1L)) }
        app.waitFor("New sign-in on another device")
        app.tap("Review")
        compose.waitUntil(10_000) { app.router.screen == Screen.LinkedDevices }
        assertTrue(Nc2.alarms.value.isEmpty())
    }

    @Test fun linkDeviceRefusesACodeThatIsNotALinkCode() {
        signedIn("+9779803000100")
        setUpPhone(null)
        app.scenario.onActivity { it.router.go(Screen.LinkDevice) }
        app.waitFor("Scan the code shown on the new device.")
        // The scanner also takes the code pasted, as from the new device's screen.
        app.type("", "nc2safety:1:AAAA")
        app.tap("Use code")
        app.waitFor("That is not a device link code")
    }

    @Test fun signOutStopsTheSecureSession() {
        signedIn("+9779803000005")
        setUpPhone(null)
        assertEquals(Nc2.Phase.Active, Nc2.status.value.phase)
        app.scenario.onActivity { it.router.clearSession() }
        compose.waitUntil(10_000) { Nc2.status.value.phase == Nc2.Phase.Off }
    }

    @Test fun anEncryptedFileOpensOnlyWhole() {
        Nc2.ensurePrimitives()
        val fk = Prim.random(32)
        val data = Nc2File.vectorPlaintext(Nc2File.CS + 100)   // two chunks
        val (blob, sha) = Nc2File.encrypt(fk, data)
        assertArrayEquals(data, Nc2File.decrypt(fk, blob, sha, data.size.toLong()))
        // Without its final chunk the file ends on a chunk sealed as not-final, and is refused.
        val cut = blob.copyOf(Nc2File.HEADER_LEN + Nc2File.CS + 16)
        val e = assertThrows(Nc2Exception::class.java) { Nc2File.decrypt(fk, cut, Nc2File.fileHash(cut), Nc2File.CS.toLong()) }
        assertEquals("FILE_TRUNCATED", e.code)
    }
}
