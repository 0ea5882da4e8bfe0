package com.telriRen.gov.np

import android.hardware.biometrics.BiometricManager
import com.telriRen.gov.np.core.BiometricVault
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** A known user with biometric unlock is asked for it at launch, and gets in with a fingerprint. */
@RunWith(RobolectricTestRunner::class)
class UnlockTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @Test fun fingerprintUnlocksTheSavedSession() {
        FakeAndroidKeyStore.install()
        val (userId, token) = app.storeSession("+9779801000007")
        Shadow.extract<ShadowBiometricManager>(app.ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        BiometricVault.save(app.ctx, token)          // what sign-in does when biometrics are available
        app.start()
        assertEquals(Screen.Unlock, app.router.screen)
        compose.waitUntil(60_000) { ShadowBiometricPrompt.getCurrentPrompt() != null || run { app.texts(); false } }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitUntil(60_000) { app.router.screen == Screen.Hub }
        assertEquals(userId, app.router.userId)
        assertEquals(token, app.router.sessionToken)
    }
}
