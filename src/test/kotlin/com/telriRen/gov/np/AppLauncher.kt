package com.telriRen.gov.np

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * The start command (see README): launches MainActivity under Robolectric, runs the steps given in
 * -Dsteps (separated by ';': `tap TEXT`, `type FIELD=VALUE`, `back`, `shot FILE`, `code`, `fingerprint`,
 * `wait TEXT`), prints the texts on screen after each step and saves a screenshot at the end (-Dshot,
 * default target/screen.png). It plays the device parts as the tests do: the keystore, a screen lock,
 * the fingerprint sensor, and the SMS that brings the sign-in code.
 * Not a test: Surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun run() {
        FakeAndroidKeyStore.install()
        app.start { ctx ->
            shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
            Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        }
        println("== screen: ${app.texts()}")
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val verb = step.substringBefore(' ')
            val arg = step.substringAfter(' ', "")
            when (verb) {
                "tap" -> {   // a text in a list but not yet laid out: scroll the list to it first, as a person would
                    if (compose.onAllNodes(hasText(arg, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
                        runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(arg, substring = true)) }
                    app.tap(arg)
                }
                "type" -> app.type(arg.substringBefore('=', ""), arg.substringAfter('='))
                "back" -> app.back()
                "code" -> app.type("", app.backend.otpCodes.getValue(app.router.phoneNumber))   // as the SMS brings it
                "fingerprint" -> {
                    compose.waitUntil(30_000) { ShadowBiometricPrompt.getCurrentPrompt() != null || run { app.texts(); false } }
                    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                }
                "wait" -> app.waitFor(arg)
                "shot" -> app.screenshot(File(arg.ifBlank { "target/screen.png" })).also { println("== saved $arg") }
                else -> error("unknown step: $step")
            }
            println("== after '$step': ${app.texts()}")
        }
        val shot = File(System.getProperty("shot", "target/screen.png"))
        app.screenshot(shot)
        println("== screenshot: ${shot.absolutePath}")
    }
}
