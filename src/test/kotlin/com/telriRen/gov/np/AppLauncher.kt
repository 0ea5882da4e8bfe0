package com.telriRen.gov.np

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import java.io.File
import org.json.JSONObject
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
 * `wait TEXT`, `other PHONE NAME`), prints the texts on screen after each step and saves a screenshot at the
 * end (-Dshot, default target/screen.png). It plays the device parts as the tests do: the keystore, a screen
 * lock, the fingerprint sensor, the SMS that brings the sign-in code, and a contact's phone ([OtherPhone]).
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
            compose.mainClock.advanceTimeBy(500)   // a person takes a moment between steps (screens' own delays, such as a focus pull, run out)
            val verb = step.substringBefore(' ')
            val arg = step.substringAfter(' ', "")
            when (verb) {
                "tap" -> {   // a text in a list but not yet laid out: scroll the list to it first, as a person would
                    if (compose.onAllNodes(hasText(arg, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
                        runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(arg, substring = true)) }
                    // An icon-only button is found by what a screen reader reads out (its action's label, pressed as the reader
                    // does, under any message shown over it), else by its description.
                    val action = SemanticsMatcher("click label $arg") { it.config.getOrNull(SemanticsActions.OnClick)?.label == arg }
                    if (compose.onAllNodes(hasText(arg, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()) app.tap(arg)
                    else if (compose.onAllNodes(action).fetchSemanticsNodes().isNotEmpty())
                        compose.onAllNodes(action)[0].performSemanticsAction(SemanticsActions.OnClick).also { compose.waitForIdle() }
                    else compose.onAllNodes(hasContentDescription(arg, substring = true))[0].performClick().also { compose.waitForIdle() }
                }
                "type" -> app.type(arg.substringBefore('=', ""), arg.substringAfter('='))
                "back" -> app.back()
                "code" -> app.type("", app.backend.otpCodes.getValue(app.router.phoneNumber))   // as the SMS brings it
                "fingerprint" -> {
                    compose.waitUntil(30_000) { ShadowBiometricPrompt.getCurrentPrompt() != null || run { app.texts(); false } }
                    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                }
                "wait" -> app.waitFor(arg)
                "other" -> OtherPhone(app, arg.substringBefore(' ')).run {   // a contact's phone: signs in, sets up secure messaging, names itself, asks to connect
                    register(); genesis()
                    http("POST", "/v1/users/register", JSONObject().put("user_id", user).put("display_name", arg.substringAfter(' '))
                        .put("ministry", "").put("title", "").put("phone_number", arg.substringBefore(' ')).put("email", ""))
                    http("POST", "/v1/follows", JSONObject().put("user_id", app.router.userId))
                }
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
