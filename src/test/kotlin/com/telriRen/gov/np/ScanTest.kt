/*
 * Drives the Scan screen in a Robolectric activity, checking what each path stores through
 * `Api.vaultList`. Each test signs in, then starts the app with ML Kit's components registered in
 * the start hook before any screen runs. The scan test sets the recognized text and writes a white
 * JPEG page to the cache. It then waits for the activity's IntentSender request and answers it
 * through the activity result registry with the page's file Uri. That result leads to the
 * classification, the fields and the save. The signature test draws on the pad and saves it, and
 * the launcher test reaches Scan from the Hub's app sheet.
 */
package com.telriRen.gov.np

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.google.mlkit.vision.text.TextRecognition
import com.telriRen.gov.np.core.Api
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.swipe
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/** Scan: a scanned Lalpurja is read, classified with its fields and saved to the Vault. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    // A test's activity left running keeps Compose from settling in the next one.
    @After fun close() { runCatching { app.scenario.close() } }

    /**
     * The registration runs in the start hook, so ML Kit's components exist before any Scan code
     * asks ML Kit for a client.
     */
    private fun openScan() {
        // What ML Kit's start-up provider does on a device: register its components.
        app.start { MlKitContext.initializeIfNeeded(it, listOf(CommonComponentRegistrar(), VisionCommonRegistrar())) }
        app.scenario.onActivity { it.router.go(Screen.Scan) }
        app.waitFor("Scan document", 60_000)
    }

    @Test fun aScannedLalpurjaIsClassifiedAndSavedToTheVault() {
        val (uid, _) = app.storeSession("+9779827000001")
        openScan()
        // What the page in front of the camera says (the OCR stand-in reads it).
        TextRecognition.printedPage = "भूमि स्वामित्व प्रमाण पुर्जा\nकित्ता नं. 245\nवडा नं. 4\nनाम राम बहादुर थापा\nक्षेत्रफल 0-4-2-0"
        val page = File(app.ctx.cacheDir, "page-1.jpg")
        val bmp = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.WHITE) }
        // The image's content does not matter, because the recognized text is set separately
        // above. It only has to be a valid JPEG file at the path the result hands back.
        page.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        app.tap("Scan document")
        // The scanner stand-in opens the picker; the person picks the page.
        var req: ShadowActivity.IntentSenderRequest? = null
        // The screen is polled until the activity has recorded an IntentSender launch; its request
        // code is needed to answer it.
        compose.waitUntil(60_000) { app.scenario.onActivity { req = shadowOf(it).lastIntentSenderRequest }; req != null }
        // Dispatching `RESULT_OK` under that request code delivers the file Uri to the registered
        // callback as the picked page.
        app.scenario.onActivity { it.activityResultRegistry.dispatchResult(req!!.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(page))) }
        app.waitFor("Lalpurja · land certificate", 60_000)
        app.waitFor("नं. 245", 30_000)
        app.waitFor("Saved to Vault", 60_000)
        // The saved item must be a JPEG whose name starts with "scan-".
        assertTrue(runBlocking { Api.vaultList(uid) }.any { it.name.startsWith("scan-") && it.mime == "image/jpeg" })
    }

    @Test fun aDrawnSignatureIsSavedToTheVault() {
        val (uid, _) = app.storeSession("+9779851000011")
        openScan()
        app.tap("Signature")
        app.waitFor("Sign here", 30_000)
        // A drag from (5, 5) to (60, 30) over 300 ms on the first "Sign here" node draws one
        // stroke.
        compose.onAllNodesWithText("Sign here")[0].performTouchInput { swipe(Offset(5f, 5f), Offset(60f, 30f), 300) }
        // The hint disappearing shows that the pad took the stroke.
        compose.waitUntil(30_000) { app.texts().none { "Sign here" in it } }
        app.tap("Save to Vault")
        app.waitFor("Saved · signature-", 60_000)
        // A signature is stored as PNG, with a name starting "signature-".
        assertTrue(runBlocking { Api.vaultList(uid) }.any { it.name.startsWith("signature-") && it.mime == "image/png" })
    }

    @Test fun theLauncherScanTileOpensTheScanScreen() {
        app.storeSession("+9779851000012")
        app.start { MlKitContext.initializeIfNeeded(it, listOf(CommonComponentRegistrar(), VisionCommonRegistrar())) }
        app.scenario.onActivity { it.router.go(Screen.Hub) }
        // The wait first checks that the "All apps" control has a node at all, so the click that
        // follows has something to find.
        compose.waitUntil(60_000) { compose.onAllNodesWithContentDescription("All apps").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("All apps")[0].performClick()
        app.waitFor("NepGo", 30_000)   // the launcher sheet lists the catalogue
        app.tap("Scan")
        compose.waitUntil(30_000) { app.router.screen == Screen.Scan }
        app.waitFor("Scan document", 60_000)
    }
}
