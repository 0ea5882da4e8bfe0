package com.telriRen.gov.np

import android.hardware.biometrics.BiometricManager
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import backend.nc2
import com.telriRen.gov.np.core.SessionSecret
import com.telriRen.gov.np.core.nc2.Nc2Exception
import com.telriRen.gov.np.core.nc2.Nc2File
import com.telriRen.gov.np.core.nc2.Prim
import com.telriRen.gov.np.core.nc2app.Nc2
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import com.telriRen.gov.np.core.nc2app.stopSession
import com.telriRen.gov.np.ui.screens.genesisFlowFinish
import kotlinx.coroutines.runBlocking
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
        // Nc2 is one object for the test run; each test is a new phone.
        runBlocking { stopSession(); runCatching { Nc2.store?.db?.close() }; Nc2.store = null; Nc2.dk = null }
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
