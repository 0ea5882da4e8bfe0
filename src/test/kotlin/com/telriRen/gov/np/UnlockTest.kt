package com.telriRen.gov.np

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.BiometricVault
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** [phone]'s saved session behind biometric unlock: launched, it asks for a fingerprint and gets in with one. Its id and token. */
private fun App.startAndUnlock(phone: String): Pair<String, String> {
    FakeAndroidKeyStore.install()
    val (userId, token) = storeSession(phone)
    Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
    BiometricVault.save(ctx, token)          // what sign-in does when biometrics are available
    start()
    assertEquals(Screen.Unlock, router.screen)
    compose.waitUntil(60_000) { ShadowBiometricPrompt.getCurrentPrompt() != null || run { texts(); false } }
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    compose.waitUntil(60_000) { router.screen == Screen.Hub }
    return userId to token
}

/** A known user with biometric unlock is asked for it at launch, and gets in with a fingerprint. */
@RunWith(RobolectricTestRunner::class)
class UnlockTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @Test fun fingerprintUnlocksTheSavedSession() {
        val (userId, token) = app.startAndUnlock("+9779801000007")
        assertEquals(userId, app.router.userId)
        assertEquals(token, app.router.sessionToken)
    }

    /** Android recreates the activity (a rotation, a resize, picture-in-picture): it stays on Notes, with no new unlock prompt. */
    @Test fun recreatingTheActivityKeepsItsPlace() {
        app.startAndUnlock("+9779801000008")
        app.scenario.onActivity { it.router.openNotes() }
        app.waitFor("Notes")
        app.scenario.recreate()
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("New note")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(Screen.Notes, app.router.screen)
    }
}

/** The unlock screen's Switch account, under the default rule: the sign-in screen it leads to waits on delays. */
@RunWith(RobolectricTestRunner::class)
class UnlockSwitchAccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun switchAccountSignsInAnotherKnownAccount() {
        FakeAndroidKeyStore.install()
        val (other, otherToken) = app.storeSession("+9779863000022")
        asUser(otherToken) { Api.registerUser(Api.RegisterUserRequest(other, "Bina Rai", "Ministry of Education", "Officer", email = "bina.rai@education.gov.np")) }
        val (_, token) = app.storeSession("+9779863000021")
        Shadow.extract<ShadowBiometricManager>(app.ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        BiometricVault.save(app.ctx, token)
        app.start()
        assertEquals(Screen.Unlock, app.router.screen)
        compose.waitUntil(60_000) { ShadowBiometricPrompt.getCurrentPrompt() != null || run { app.texts(); false } }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        app.tap("Switch account")
        app.tap("Sign in with DTLAuth")
        compose.mainClock.advanceTimeBy(300)       // the screen's autofocus
        app.type("", "9863000022")
        app.tap("Send code")
        compose.waitUntil(60_000) { app.backend.otpCodes.containsKey("+9779863000022") }
        app.waitFor("Enter verification code")
        app.type("", app.backend.otpCodes.getValue("+9779863000022"))
        app.tap("Verify")
        app.waitFor("Welcome, Bina Rai")
        assertEquals(other, app.router.userId)
    }
}
