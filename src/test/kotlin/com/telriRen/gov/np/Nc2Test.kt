package com.telriRen.gov.np

import android.hardware.biometrics.BiometricManager
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import backend.nc2
import com.telriRen.gov.np.core.SessionSecret
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.nc2.Codec
import com.telriRen.gov.np.core.nc2.AkRot
import com.telriRen.gov.np.core.nc2.DL
import com.telriRen.gov.np.core.nc2.DLDevice
import com.telriRen.gov.np.core.nc2.DeviceKeys
import com.telriRen.gov.np.core.nc2.DeviceList
import com.telriRen.gov.np.core.nc2.DLStore
import com.telriRen.gov.np.core.nc2.Body
import com.telriRen.gov.np.core.nc2.Envelope
import com.telriRen.gov.np.core.nc2.Payload
import com.telriRen.gov.np.core.nc2.Payloads
import com.telriRen.gov.np.core.nc2.Receive
import com.telriRen.gov.np.core.nc2.Attachment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import okhttp3.MultipartBody
import com.telriRen.gov.np.core.nc2.Opened
import com.telriRen.gov.np.core.nc2app.Nc2Msg
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.telriRen.gov.np.core.nc2.Receiver
import com.telriRen.gov.np.core.nc2.Row
import com.telriRen.gov.np.core.nc2.hex
import com.telriRen.gov.np.core.nc2app.Nc2Plan
import com.telriRen.gov.np.core.nc2app.PeerKeys
import backend.PeopleState
import backend.chats
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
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
import org.junit.Assert.assertFalse
import android.os.SystemClock
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import com.telriRen.gov.np.core.nc2.Recovery
import com.telriRen.gov.np.core.nc2.History
import com.telriRen.gov.np.core.nc2.LinkBundle
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.robolectric.annotation.GraphicsMode
import com.telriRen.gov.np.core.nc2.ResetField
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
    private fun signedIn(phone: String, phase: Nc2.Phase = Nc2.Phase.NeedsGenesis, before: () -> Unit = {}): String {
        FakeAndroidKeyStore.install()
        // Nc2 is one object for the test run; each test is a new phone (its socket closes as at sign-out).
        runBlocking { Nc2.closeSocket(false); stopSession(); runCatching { Nc2.store?.db?.close() }; Nc2.store = null; Nc2.dk = null }
        before()
        val (userId, token) = app.storeSession(phone)
        SessionSecret.write(app.ctx, token)          // what sign-in keeps, as the app does (its store outlives a test)
        Shadow.extract<ShadowBiometricManager>(app.ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        app.start()
        compose.waitUntil(20_000) { Nc2.status.value.phase == phase }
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

    private fun OtherPhone(phone: String) = OtherPhone(app, phone)

    private fun contacts(me: String, other: OtherPhone, name: String, setUp: Boolean = true) {
        if (setUp) { other.register(); other.genesis() }
        app.backend.users[other.user] = buildJsonObject { put("user_id", other.user); put("display_name", name); put("initials", name.take(1)) }
        PeopleState.follows.add(me to other.user); PeopleState.follows.add(other.user to me)
    }

    /** [phone] set up on this phone, and Sita ([other]) with secure messaging on her own phone; the chat with her is open. */
    private fun secureChat(phone: String, other: String, setUp: Boolean = true, more: (String) -> Unit = {}): Pair<String, OtherPhone> {
        val me = signedIn(phone)
        setUpPhone(null)
        val sita = OtherPhone(other)
        contacts(me, sita, "Sita Rai", setUp)
        more(me)
        app.scenario.onActivity { it.router.openChat(sita.user) }
        app.waitFor("Sita Rai", 60_000)
        return me to sita
    }

    @Test fun encryptedTextBetweenTwoUsers() {
        val (me, sita) = secureChat("+9779825000001", "+9779825000002")
        app.type("", "Namaste, the papers are signed")
        app.tapAction("Send")
        compose.waitUntil(30_000) { sita.received(me, "Namaste, the papers are signed") != null }
        sita.send(me, 1, Body.Text("Thank you, I will collect them"))
        app.waitFor("I will collect them", 30_000)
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

    @Test fun setUpSecureMessagingFromSettings() {
        val me = signedIn("+9779803000007")
        shadowOf(app.ctx.getSystemService(android.app.KeyguardManager::class.java)).setIsDeviceSecure(true)   // a screen lock is set
        app.scenario.onActivity { it.router.go(Screen.Settings) }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Linked devices"))
        app.tap("Linked devices")
        app.tap("Set up secure messaging")
        app.tap("Continue")
        app.waitFor("Your recovery code")
        app.tap("Skip the recovery code for now")
        fingerprint()
        app.waitFor("Secure messaging is on", 20_000)
        assertEquals(Nc2.Phase.Active, Nc2.status.value.phase)
        assertEquals(1, app.backend.nc2.chainOf(me).size)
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

    @Test fun reactToASecureMessageAndTakeItBack() {
        val (me, sita) = secureChat("+9779825000003", "+9779825000004")
        val mid = sita.send(me, 1, Body.Text("The office opens at ten"))
        app.waitFor("The office opens at ten", 30_000)
        fun reacts() = sita.inbox(me).mapNotNull { it.payload?.body as? Body.React }.filter { it.ref.contentEquals(mid) }
        compose.onAllNodes(hasText("The office opens at ten"), useUnmergedTree = true)[0].performTouchInput { doubleClick() }
        compose.waitUntil(30_000) { reacts().any { it.op == 1 } }
        compose.onAllNodes(hasText("The office opens at ten"), useUnmergedTree = true)[0].performTouchInput { doubleClick() }
        compose.waitUntil(30_000) { reacts().any { it.op == 2 } }
    }

    @Test fun unsendASecureMessage() {
        val (me, sita) = secureChat("+9779825000005", "+9779825000006")
        app.type("", "Wrong form, ignore this")
        app.tapAction("Send")
        compose.waitUntil(30_000) { Nc2.conversations.value[sita.user].orEmpty().any { it.text == "Wrong form, ignore this" && it.tick == Nc2Msg.Tick.Stored } }
        val mid = sita.received(me, "Wrong form, ignore this")!!
        app.longPress("Wrong form, ignore this")
        // The menu's last entry sits below the fold of the test's small screen: its action is invoked as a screen reader would.
        compose.onNode(hasText("Unsend") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("Unsend this message?", 30_000)
        val confirm = compose.onAllNodes(hasText("Unsend"), useUnmergedTree = true)
        confirm[confirm.fetchSemanticsNodes().size - 1].performClick()
        compose.waitUntil(30_000) { sita.inbox(me).any { (it.payload?.body as? Body.Delete)?.ref?.contentEquals(mid) == true } }
    }

    @Test fun retryAMessageTheRelayRefused() {
        val (me, sita) = secureChat("+9779825000036", "+9779825000037")
        app.backend.nc2.throttled.add(me)
        app.type("", "The bus leaves at six")
        app.tapAction("Send")
        app.waitFor("Not sent", 30_000)
        app.backend.nc2.throttled.remove(me)
        app.tap("Retry")
        compose.waitUntil(30_000) { sita.received(me, "The bus leaves at six") != null }
    }

    @Test fun aSecureMessageOverThePayloadLimitIsNotSent() {
        secureChat("+9779825000038", "+9779825000039")
        app.type("", "नमस्ते ".repeat(1100))   // 7,700 characters (under 8,000), 20,900 bytes in UTF-8
        app.tapAction("Send")
        app.waitFor("This message is too long. Send it as a file instead.", 30_000)
    }

    @Test fun deliveryAndReadReceipts() {
        val (me, sita) = secureChat("+9779825000007", "+9779825000008")
        val mid = sita.send(me, 1, Body.Text("Did the parcel arrive?"))
        app.waitFor("Did the parcel arrive?", 30_000)
        // This phone tells Sita's that her message arrived (after a random wait of up to 30 s).
        compose.waitUntil(60_000) { sita.inbox(me).any { o -> (o.payload?.body as? Body.Receipt)?.mids?.any { it.contentEquals(mid) } == true } }
        app.type("", "Yes, this morning")
        app.tapAction("Send")
        compose.waitUntil(30_000) { sita.received(me, "Yes, this morning") != null }
        // Sita reads it: the tick turns to read.
        sita.send(me, 5, Body.Receipt(2, listOf(sita.received(me, "Yes, this morning")!!)))
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("Read"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun forwardASecureMessage() {
        lateinit var gita: OtherPhone
        val (me, sita) = secureChat("+9779825000009", "+9779825000010") { me -> gita = OtherPhone("+9779825000011"); contacts(me, gita, "Gita Magar") }
        sita.send(me, 1, Body.Text("Tax forms are due on Friday"))
        app.waitFor("Tax forms are due on Friday", 30_000)
        app.longPress("Tax forms are due on Friday")
        app.tap("Forward")
        app.waitFor("Gita Magar", 30_000)
        app.tap("Gita Magar")
        compose.waitUntil(30_000) { gita.received(me, "Tax forms are due on Friday") != null }
    }

    @Test fun openAnEncryptedPhoto() {
        val (me, sita) = secureChat("+9779825000012", "+9779825000013")
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        val fk = Prim.random(32)
        val (blob, sha) = Nc2File.encrypt(fk, jpeg)
        // Sita's phone uploads only the ciphertext; the key travels inside the sealed message.
        val fid = sita.upload(blob)
        sita.send(me, 1, Body.Text("", atts = listOf(Attachment(fid, fk, sha, "image/jpeg", "photo.jpg", jpeg.size.toLong(), 40, 30))))
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("Photo"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /** A voice note is a file sealed like a photo: Sita's is fetched, decrypted and shown as one to play. */
    @Test fun openAnEncryptedVoiceNote() {
        val (me, sita) = secureChat("+9779825000044", "+9779825000045")
        val fk = Prim.random(32)
        val (blob, sha) = Nc2File.encrypt(fk, CLIP)
        sita.send(me, 1, Body.Text("", atts = listOf(Attachment(sita.upload(blob), fk, sha, "audio/mp4", "voice-note.m4a", CLIP.size.toLong(), durMs = 4000))))
        app.waitFor("Voice note · 0:04", 30_000)
        // The player can't read this clip: a tap on Play leaves it at Play instead of closing the app.
        compose.onNode(hasContentDescription("Play")).performClick()
        compose.waitForIdle()
        compose.onNode(hasContentDescription("Play")).assertExists()
    }

    @Test fun sendAnEncryptedPhoto() {
        val (me, sita) = secureChat("+9779825000020", "+9779825000021")
        app.tapAction("Attach")
        app.tap("Take a photo")
        // The camera writes a 40x30 picture where the chat asked and answers OK.
        app.scenario.onActivity { a ->
            val req = shadowOf(a).nextStartedActivityForResult
            val out = req.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            a.contentResolver.openOutputStream(out)!!.use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent())
        }
        // Sita's phone opens the message, fetches the ciphertext from the vault and decrypts a 40x30 JPEG.
        lateinit var att: Attachment
        compose.waitUntil(30_000) { app.texts(); sita.inbox(me).firstNotNullOfOrNull { (it.payload?.body as? Body.Text)?.atts?.firstOrNull() }?.also { att = it } != null }
        val jpeg = Nc2File.decrypt(att.fk, sita.download(att.fid), att.sha, att.size)
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals("image/jpeg" to (40 to 30), att.mime to (bmp.width to bmp.height))
    }

    /** Attach → Share location: the phone's fix reaches Sita as a location message (degrees scaled by 10^7). */
    @Test fun shareMyLocation() {
        val (me, sita) = secureChat("+9779825000022", "+9779825000023")
        shadowOf(app.ctx as android.app.Application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        app.tapAction("Attach")
        app.tap("Share location")
        val lm = app.ctx.getSystemService(android.location.LocationManager::class.java)
        shadowOf(lm).simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = 27.5; longitude = 85.25 })
        lateinit var loc: com.telriRen.gov.np.core.nc2.Location
        compose.waitUntil(30_000) { app.texts(); sita.inbox(me).firstNotNullOfOrNull { (it.payload?.body as? Body.Text)?.loc }?.also { loc = it } != null }
        assertEquals(275000000 to 852500000, loc.latE7 to loc.lonE7)
        // Asked again where no fix comes: after a minute the phone stops listening.
        app.tapAction("Attach")
        app.tap("Share location")
        assertTrue(shadowOf(lm).locationUpdateListeners.isNotEmpty())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61))
        assertTrue(shadowOf(lm).locationUpdateListeners.isEmpty())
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

    @Test fun denyAnotherDevicesLinkRequest() {
        val me = signedIn("+9779812000010")
        setUpPhone(null)
        compose.waitUntil(20_000) { app.backend.nc2.sockets[me].orEmpty().isNotEmpty() }
        val (tablet, qr) = app.tabletAsking("+9779812000010")
        app.waitFor("is asking to link to your account", 20_000)
        app.tap("Review")
        app.type("", qr)
        app.tap("Use code")
        app.waitFor("Approve this device?", 20_000)
        app.tap("Deny")
        compose.waitUntil(20_000) { app.router.screen == Screen.LinkedDevices }
        val link = app.backend.nc2.links.values.single { it.user == me }
        assertEquals("denied", tablet.http("GET", "/v2/link/${link.id}").getString("state"))
        assertEquals(1, app.backend.nc2.chainOf(me).size)
    }

    @Test fun cancelALinkWhileWaiting() {
        // The account already has secure messaging on another phone; this one asks to be linked.
        val me = signedIn("+9779812000011", Nc2.Phase.NeedsLink) { OtherPhone("+9779812000011").run { register(); genesis() } }
        app.scenario.onActivity { it.router.go(Screen.SecureSetup) }
        app.tap("Show code")
        app.waitFor("Waiting for your phone", 20_000)
        app.tap("Cancel")
        app.waitFor("Show code", 20_000)
        assertEquals("cancelled", app.backend.nc2.links.values.single { it.user == me }.state)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)   // drawn: the other phone scans the code off the screen
    fun linkThisPhoneFromTheOtherPhone() {
        lateinit var phone: OtherPhone
        signedIn("+9779812000016", Nc2.Phase.NeedsLink) { Nc2.ensurePrimitives(); phone = OtherPhone("+9779812000016").apply { register(); genesis() } }
        app.scenario.onActivity { it.router.go(Screen.SecureSetup) }
        app.tap("Show code")
        app.waitFor("Waiting for your phone", 20_000)
        compose.onNode(hasText("scan this code", substring = true)).performScrollTo()   // the whole code in view
        val bmp = app.screenBitmap()
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        phone.approve(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text)
        compose.waitUntil(30_000) { Nc2.status.value.phase == Nc2.Phase.Active }
        app.waitFor("Secure messaging is on")
    }

    /** Signs in [phone] with secure messaging set up and a linked tablet, and opens Linked devices; my id and the tablet. */
    private fun linkedDevicesWithTablet(phone: String): Pair<String, OtherPhone> {
        val me = signedIn(phone)
        setUpPhone(null)
        val tablet = app.linkedTablet(phone)
        app.scenario.onActivity { it.router.go(Screen.LinkedDevices) }
        app.waitFor("Tablet", 20_000)
        return me to tablet
    }

    @Test fun suspendALinkedDevice() {
        val (me, tablet) = linkedDevicesWithTablet("+9779812000012")
        app.tap("Suspend")
        app.waitFor("Suspended", 20_000)
        assertEquals("suspended_owner", app.backend.nc2.devicesOf(me).single { it.id == Codec.b64uEnc(tablet.keys.id) }.state)
    }

    @Test fun removeAnotherLinkedDevice() {
        val (me, tablet) = linkedDevicesWithTablet("+9779812000013")
        app.tap("Remove")
        fingerprint()
        compose.waitUntil(20_000) { "Tablet" !in app.texts() }
        assertEquals("removed", app.backend.nc2.devicesOf(me).single { it.id == Codec.b64uEnc(tablet.keys.id) }.state)
        assertEquals(3, app.backend.nc2.chainOf(me).size)
    }

    @Test fun anotherDeviceOfMineSigningInRaisesTheAlarm() {
        val me = signedIn("+9779812000040")
        setUpPhone(null)
        compose.waitUntil(20_000) { app.backend.nc2.sockets[me].orEmpty().isNotEmpty() }
        app.linkedTablet("+9779812000040")
        app.waitFor("New sign-in on another device", 20_000)
        app.tap("Review")
        assertTrue(Nc2.alarms.value.isEmpty())
    }

    /** [phone] set up on another phone (the account's approver), which links this phone; my id and that phone. */
    private fun linkedByMyOtherPhone(phone: String): Pair<String, OtherPhone> {
        lateinit var other: OtherPhone
        val me = signedIn(phone, Nc2.Phase.NeedsLink) { Nc2.ensurePrimitives(); other = OtherPhone(phone).apply { register(); genesis() } }
        runBlocking { val s = Nc2Admin.startLink(); other.approve(s.qr); Nc2Admin.completeLink(s) }
        compose.waitUntil(30_000) { Nc2.status.value.phase == Nc2.Phase.Active && app.backend.nc2.sockets[me].orEmpty().isNotEmpty() }
        return me to other
    }

    @Test fun thisPhoneRemovedByMyOtherPhone() {
        val (_, phone) = linkedByMyOtherPhone("+9779812000041")
        phone.remove(Nc2.dk!!.id)
        app.scenario.onActivity { it.router.go(Screen.SecureSetup) }
        app.waitFor("This device was removed from your account", 20_000)
    }

    @Test fun thisPhoneSuspendedByMyOtherPhoneWhileInAChat() {
        val (me, phone) = linkedByMyOtherPhone("+9779812000044")
        val sita = OtherPhone("+9779812000045").also { contacts(me, it, "Sita Rai") }
        app.scenario.onActivity { it.router.openChat(sita.user) }
        app.waitFor("Sita Rai", 30_000)
        phone.http("POST", "/v2/devices/${Codec.b64uEnc(Nc2.dk!!.id)}/suspend", JSONObject())
        app.waitFor("This device was suspended from your account", 20_000)
        app.tap("Back")
        compose.waitUntil(10_000) { app.router.screen == Screen.Home }
    }

    @Test fun myOtherPhoneLinkingATabletRaisesTheAlarm() {
        val (_, phone) = linkedByMyOtherPhone("+9779876000001")
        val before = Nc2.alarms.value.count { it.text.startsWith("New device linked") }
        phone.approve(app.tabletAsking("+9779876000001").second)
        compose.waitUntil(20_000) { Nc2.alarms.value.count { it.text.startsWith("New device linked") } > before }
    }

    @Test fun keyChangedFromMyOtherPhoneRaisesTheAlarm() {
        val (me, phone) = linkedByMyOtherPhone("+9779812000042")
        phone.rotateKey()
        app.waitFor("Your account's security key was changed from another device", 20_000)
        // Sita's app had no prekey of this phone and left it out: that notice comes on top and is dismissed.
        val sita = OtherPhone("+9779812000043").also { contacts(me, it, "Sita Rai") }
        app.backend.nc2.devicesOf(me).single { it.id == Codec.b64uEnc(Nc2.dk!!.id) }.spks.clear()
        sita.send(me, 1, Body.Text("Are you there?"))
        app.waitFor("A contact's app could not deliver to this device", 30_000)
        app.tap("Dismiss")
        app.waitFor("Your account's security key was changed from another device")
        assertFalse(app.texts().any { "could not deliver" in it })
        app.tap("Review")
        compose.waitUntil(10_000) { app.router.screen == Screen.LinkedDevices }
        assertTrue(Nc2.alarms.value.none { "security key" in it.text })
    }

    @Test fun aContactsConflictingDeviceListRaisesTheAlarm() {
        val (me, sita) = secureChat("+9779825000040", "+9779825000041")
        app.type("", "Is the form ready?")
        app.tapAction("Send")
        compose.waitUntil(30_000) { sita.received(me, "Is the form ready?") != null }
        // The server now serves Sita another first device list than the one this phone took, and says it changed.
        app.backend.nc2.chainOf(sita.user).clear()
        sita.genesis()
        app.waitFor("A contact's security details conflict. Messages to them are paused", 30_000)
        assertTrue(Nc2.peers.value[sita.user]?.paused == true)
        app.tap("Review")
        compose.waitUntil(10_000) { app.router.screen == Screen.LinkedDevices }
        assertTrue(Nc2.alarms.value.none { "conflict" in it.text })
    }

    @Test fun replaceTheRecoveryCode() {
        val me = signedIn("+9779803000006")
        val old = Nc2Admin.newRecoveryCode()
        setUpPhone(old.copyOf())
        app.scenario.onActivity { it.router.go(Screen.RecoveryCode) }
        app.waitFor("Your recovery code is set")
        app.tap("Replace the recovery code")
        app.type("", Recovery.rcDisplay(old))
        app.tap("I have written it down")
        app.tap("Save recovery code")
        fingerprint()
        app.waitFor("Recovery code saved")
        val rcs = app.backend.nc2.chainOf(me).map { DL.decode(DL.decodeSdl(Codec.b64uDec(it)).dlBytes).rc!!.sigPub }
        assertEquals(2, rcs.size)
        assertFalse(rcs[0].contentEquals(rcs[1]))
    }

    @Test fun markAContactUnverifiedAfterVerifying() {
        signedIn("+9779812000014")
        setUpPhone(null)
        val sita = OtherPhone("+9779812000015")
        sita.register(); sita.genesis()
        app.backend.users[sita.user] = buildJsonObject { put("user_id", sita.user); put("display_name", "Sita Rai") }
        app.scenario.onActivity { it.router.activeChatId = sita.user; it.router.go(Screen.SafetyNumber) }
        app.waitFor("Compare these numbers", 20_000)
        val verified = compose.onNode(isToggleable())
        verified.performScrollTo().performClick()
        compose.waitUntil(10_000) { runCatching { verified.assertIsOn() }.isSuccess }
        verified.performClick()
        compose.waitUntil(10_000) { runCatching { verified.assertIsOff() }.isSuccess }
        assertFalse(Nc2.peers.value[sita.user]?.verified == true)
    }

    @Test fun aMessageToAContactWithoutKeysGoesOutOnceTheySetUp() {
        val (me, sita) = secureChat("+9779825000030", "+9779825000031", setUp = false)
        app.type("", "Call me when you get this")
        app.tapAction("Send")
        compose.waitUntil(30_000) { Nc2.conversations.value[sita.user].orEmpty().any { it.text == "Call me when you get this" && it.tick == Nc2Msg.Tick.Queued } }
        // Sita sets up secure messaging on her phone.
        sita.register(); sita.genesis()
        compose.waitUntil(30_000) { sita.received(me, "Call me when you get this") != null }
    }

    @Test fun continueWithAContactsNewKey() {
        val (me, _) = secureChat("+9779825000034", "+9779825000035")
        // Sita lost her phone and reset her account from a new one: her chat pauses until I accept her new key.
        val newPhone = OtherPhone("+9779825000035")
        newPhone.register(); newPhone.reset()
        app.waitFor("Continue with new key", 30_000)
        app.tap("Continue with new key")
        compose.waitUntil(10_000) { "Continue with new key" !in app.texts() }
        app.type("", "Got your new phone")
        app.tapAction("Send")
        compose.waitUntil(30_000) { newPhone.received(me, "Got your new phone") != null }
    }

    @Test fun whatMyTabletSendsShowsInTheConversationHere() {
        lateinit var tablet: OtherPhone
        secureChat("+9779876000002", "+9779876000003") { tablet = app.linkedTablet("+9779876000002") }.let { (_, sita) ->
            tablet.send(sita.user, 1, Body.Text("Sent from my tablet")) }
        app.waitFor("Sent from my tablet", 30_000)
    }

    @Test fun aSecondDeviceOfTheSameUserGetsTheConversation() {
        lateinit var tablet: OtherPhone
        val (me, sita) = secureChat("+9779825000032", "+9779825000033") { tablet = app.linkedTablet("+9779825000032") }
        app.type("", "I am on my way")
        app.tapAction("Send")
        // The tablet holds the same conversation with Sita: this phone's message opens with its own keys.
        compose.waitUntil(30_000) { tablet.received(sita.user, "I am on my way", from = me) != null }
    }
}

/**
 * Another phone signed in as [phone]: it speaks the NC2 device protocol to the stand-in over its
 * own session, with keys and signed records made by the app's own nc2 code (one Nc2 object per run).
 */
internal class OtherPhone(private val app: App, phone: String) {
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

    private var akSeed = ByteArray(32)

    /** First-device setup of this account: publishes version 1 of its device list; returns its approval key. */
    fun genesis(): ByteArray {
        akSeed = Prim.random(32)
        val now = System.currentTimeMillis()
        val dl = DeviceList(user, 1, ByteArray(32), Prim.edPub(akSeed), now, 0, keys.id, null, null, null,
            listOf(DLDevice(keys.id, keys.dskPub, 2, 1, Prim.floorHour(now), 0)))
        http("POST", "/v2/devices/list", JSONObject().put("sdl", Codec.b64uEnc(DL.signDl(dl, akSeed, keys.dskSeed))))
        return Prim.edPub(akSeed)
    }

    /** A reset of this account from this new device (every other one lost), as published once its 24 h hold has passed. */
    fun reset() {
        val akSeed = Prim.random(32)
        val now = System.currentTimeMillis()
        val prev = DL.dlHash(DL.decodeSdl(Codec.b64uDec(app.backend.nc2.chainOf(user).last())).dlBytes)
        val dl = DeviceList(user, app.backend.nc2.chainOf(user).size + 1L, prev, Prim.edPub(akSeed), now, DeviceList.F_RESET, keys.id, null, null,
            ResetField(now - DL.DELAY_MS - 60_000, Prim.random(16)), listOf(DLDevice(keys.id, keys.dskPub, 2, 1, Prim.floorHour(now), 0)))
        http("POST", "/v2/devices/list", JSONObject().put("sdl", Codec.b64uEnc(DL.signDl(dl, akSeed, keys.dskSeed))))
    }

    /** Approves the new device showing link code [qr], as Link a device does: the next list names it, the bundle is sealed to its prekey. */
    fun approve(qr: String) {
        val (_, _, id, s16) = qr.split(":")
        val nd = http("GET", "/v2/link/$id").getJSONObject("new_device")
        val (devN, dskN) = Codec.b64uDec(nd.getString("device_id")) to Codec.b64uDec(nd.getString("dsk_pub"))
        val now = System.currentTimeMillis()
        val spkN = SpkOps.verifySpkRecord(Codec.b64uDec(nd.getString("spk")), dskN, now, now)
        val headBytes = DL.decodeSdl(Codec.b64uDec(app.backend.nc2.chainOf(user).last())).dlBytes
        val head = DL.decode(headBytes)
        val dl = DeviceList(user, head.ver + 1, DL.dlHash(headBytes), head.akPub, now, 0, keys.id, null, null, null,
            head.devices + DLDevice(devN, dskN, nd.getInt("platform"), 0, Prim.floorHour(now), 0))
        val sdl = DL.signDl(dl, akSeed, keys.dskSeed)
        val bundle = LinkBundle(head.akPub, dl.ver, DL.dlHash(DL.decodeSdl(sdl).dlBytes), keys.id, listOf(History.mintEpoch(dl.ver, emptyList(), now)), 0, null)
        val b = Link.seal(keys.dskSeed, devN, spkN.spkId, spkN.pub, Codec.b64uDec(s16), Codec.b64uDec(id), Link.encodeBundle(bundle))
        http("POST", "/v2/link/$id/approve", JSONObject().put("sdl", Codec.b64uEnc(sdl)).put("bundle", JSONObject()
            .put("e_pub", Codec.b64uEnc(b.ePub)).put("n", Codec.b64uEnc(b.n)).put("ct", Codec.b64uEnc(b.ct)).put("sig_a", Codec.b64uEnc(b.sigA))))
    }

    /** A new account key, signed for by the old one, published by this phone as sole approver. */
    fun rotateKey() {
        val headBytes = DL.decodeSdl(Codec.b64uDec(app.backend.nc2.chainOf(user).last())).dlBytes
        val head = DL.decode(headBytes)
        val (seed, prev) = Prim.random(32) to DL.dlHash(headBytes)
        val rot = AkRot(head.akPub, 1, Prim.sign(akSeed, DL.akrotMsg(user, head.ver + 1, prev, Prim.edPub(seed))))
        val dl = DeviceList(user, head.ver + 1, prev, Prim.edPub(seed), System.currentTimeMillis(), 0, keys.id, null, rot, null, head.devices)
        http("POST", "/v2/devices/list", JSONObject().put("sdl", Codec.b64uEnc(DL.signDl(dl, seed, keys.dskSeed))))
        akSeed = seed
    }

    /** Removes device [dev] of this account, as Linked devices does: the next list leaves it out. */
    fun remove(dev: ByteArray) {
        val headBytes = DL.decodeSdl(Codec.b64uDec(app.backend.nc2.chainOf(user).last())).dlBytes
        val head = DL.decode(headBytes)
        val dl = DeviceList(user, head.ver + 1, DL.dlHash(headBytes), head.akPub, System.currentTimeMillis(), 0, keys.id, null, null, null,
            head.devices.filter { !it.id.contentEquals(dev) })
        http("POST", "/v2/devices/list", JSONObject().put("sdl", Codec.b64uEnc(DL.signDl(dl, akSeed, keys.dskSeed))))
    }

    private var dseq = 0L
    private fun keysOf(u: String): PeerKeys {
        val d = DLStore(u).also { s -> app.backend.nc2.chainOf(u).forEach { s.accept(Codec.b64uDec(it), System.currentTimeMillis()) } }
        return PeerKeys(u, d, app.backend.nc2.devicesOf(u).associate { hex(Codec.b64uDec(it.id)) to it.spks.map { r -> Codec.b64uDec(r) } })
    }

    /** Seals [body] (payload [type]) to [to] with this phone's keys, as the app does, and posts it; returns its message id. */
    fun send(to: String, type: Int, body: Body): ByteArray {
        val mid = Prim.random(16)
        val now = System.currentTimeMillis()
        // Flag bits as the app sets them: 2 = keep out of history, 1 = silent.
        val policy = Payloads.POLICY.getValue(type)
        val flags = (if (policy.nohist) 2 else 0) or (if (policy.silent == "req") 1 else 0)
        val plan = Nc2Plan.dm(user, keys.id, keysOf(user), keysOf(to), mid, now, ++dseq, flags, now, now)
        val s = Envelope.seal(keys, plan.header, Payloads.encode(Payload(type, body)), plan.targets, null)
        http("POST", "/v2/messages", JSONObject().put("to", to).put("cmid", Codec.b64uEnc(mid)).put("env", Codec.b64uEnc(s.env))
            .put("keys", JSONArray(s.wraps.values.map { Codec.b64uEnc(it) })).put("hw", JSONObject.NULL).put("files", JSONArray()))
        return mid
    }

    /** What [from] (by default [peer]) sent in this phone's conversation with [peer], opened with this phone's own keys. */
    fun inbox(peer: String, from: String = peer): List<Opened> {
        val rows = http("GET", "/v2/messages?peer=$peer&limit=100").getJSONArray("rows")
        val rc = Receiver(user, keys, mapOf(user to keysOf(user).store, peer to keysOf(peer).store, from to keysOf(from).store))
        return (0 until rows.length()).map { rows.getJSONObject(it) }.filter { it.getString("from") == from }.map { o ->
            val key = if (o.isNull("key")) null else Codec.b64uDec(o.getString("key"))
            Receive.openEnvelope(rc, Row(o.getString("id"), o.getLong("seq"), o.getLong("ts"), from, Codec.b64uDec(o.getString("fd")),
                listOf(o.getString("to")), Codec.b64uDec(o.getString("env")), key, emptyList(), false))
        }
    }

    /** Uploads an encrypted file blob to the vault as the app does; returns its file id. */
    fun upload(blob: ByteArray): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "vault-blob.bin", blob.toRequestBody("application/octet-stream".toMediaType())).build()
        val req = Request.Builder().url(app.backend.url + "/v1/vault?encrypted=1").header("Authorization", "Bearer $token").post(body).build()
        OkHttpClient().newCall(req).execute().use { r -> return JSONObject(r.body!!.string()).getString("id") }
    }

    /** The encrypted blob [fid] as the vault serves it to this phone. */
    fun download(fid: String): ByteArray =
        OkHttpClient().newCall(Request.Builder().url(app.backend.url + "/v1/vault/$fid/download").header("Authorization", "Bearer $token").build()).execute().use { it.body!!.bytes() }

    /** The text [from] (by default [peer]) sent in this phone's conversation with [peer] that reads [text]: its message id, once it has come. */
    fun received(peer: String, text: String, from: String = peer): ByteArray? =
        inbox(peer, from).firstOrNull { (it.payload?.body as? Body.Text)?.text == text }?.hdr?.mid

    /** The app data of [kind] that this account's other devices sent to this one: each sending device and its data. */
    fun appData(kind: String): List<Pair<ByteArray, ByteArray>> {
        val rows = http("GET", "/v2/messages?peer=$user&limit=100").getJSONArray("rows")
        val rc = Receiver(user, keys, mapOf(user to keysOf(user).store))
        return (0 until rows.length()).map { rows.getJSONObject(it) }.filter { it.getString("to") == user && !it.isNull("key") && it.getString("fd") != Codec.b64uEnc(keys.id) }.mapNotNull { o ->
            val opened = Receive.openEnvelope(rc, Row(o.getString("id"), o.getLong("seq"), o.getLong("ts"), user, Codec.b64uDec(o.getString("fd")),
                listOf(user), Codec.b64uDec(o.getString("env")), Codec.b64uDec(o.getString("key")), emptyList(), false))
            (opened.payload?.body as? Body.AppData)?.takeIf { it.kind == kind }?.let { opened.hdr.fd to it.data }
        }
    }

    /** Sends app data of [kind] to this account's device [forDev] only, sealed as the app does. */
    fun sendAppData(kind: String, data: ByteArray, forDev: ByteArray) {
        val mid = Prim.random(16)
        val now = System.currentTimeMillis()
        val plan = Nc2Plan.directed(user, keys.id, keysOf(user), forDev, mid, now, ++dseq, now, now)!!
        val s = Envelope.seal(keys, plan.header, Payloads.encode(Payload(48, Body.AppData(kind, data))), plan.targets, null)
        http("POST", "/v2/messages", JSONObject().put("to", user).put("cmid", Codec.b64uEnc(mid)).put("env", Codec.b64uEnc(s.env))
            .put("keys", JSONArray(s.wraps.values.map { Codec.b64uEnc(it) })).put("hw", JSONObject.NULL).put("files", JSONArray()))
    }
}

/** A tablet of [phone]'s account that shows its link code, and that code. */
internal fun App.tabletAsking(phone: String): Pair<OtherPhone, String> {
    val tablet = OtherPhone(this, phone)
    tablet.register()
    val linkId = Codec.b64uDec(tablet.http("POST", "/v2/link/start", JSONObject()).getString("link_id"))
    return tablet to Link.linkQr(linkId, Prim.random(16), Link.linkFp(tablet.keys.dskPub, tablet.spk.pub, tablet.spk.spkId, tablet.spk.exp))
}

/** A tablet of [phone]'s account, linked by this phone as Link a device does after the fingerprint. */
internal fun App.linkedTablet(phone: String): OtherPhone {
    val (tablet, qr) = tabletAsking(phone)
    runBlocking { Nc2Admin.approveLink(Nc2Admin.reviewLink(qr, SystemClock.elapsedRealtime()), true, Nc2Admin.akDecryptCipher(ctx)) }
    return tablet
}
