package com.telriRen.gov.np

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import com.telriRen.gov.np.core.OfficeApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Documents and the Office editor: a new document opens in the editor past the format check. */
@RunWith(RobolectricTestRunner::class)
class OfficeTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    // A test's activity left running keeps Compose from settling in the next one.
    @After fun close() { runCatching { app.scenario.close() } }

    @Test fun newDocumentOpensInTheEditor() {
        app.storeSession("+9779818000001")
        app.start()
        app.scenario.onActivity { it.router.openDocuments() }
        app.waitFor("New", 30_000)
        app.tap("New")
        app.waitFor("Document", 30_000)
        app.tap("Document")
        compose.waitUntil(30_000) { app.router.screen == Screen.OfficeEditor }
        app.waitFor("Loading DigiNepal Docs", 30_000)
        assertTrue(app.texts().none { "can't be opened here" in it })
        assertTrue(app.router.officeTarget?.name.orEmpty().endsWith(".docx"))
    }

    @Test fun aDocumentSentFromAnotherAppOpensInTheEditor() {
        app.storeSession("+9779851000041")
        val uri = Uri.parse("content://com.example.files/docs/Minutes.docx")
        shadowOf(app.ctx.contentResolver).registerInputStream(uri, "Ward meeting minutes".byteInputStream())
        app.start(Intent(Intent.ACTION_VIEW).setClass(app.ctx, MainActivity::class.java)
            .setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
        compose.waitUntil(30_000) { app.router.screen == Screen.OfficeEditor }
        assertEquals("inbound", app.router.officeTarget?.source)
        assertEquals("Minutes.docx", app.router.officeTarget?.name)
        // The file is copied to the server and an editor session opened on it.
        app.waitFor("Loading DigiNepal Docs", 60_000)
    }

    /** A document from another app, edited, then left: the person keeps a copy in DigiNepal Docs. */
    @Test fun anEditedDocumentFromAnotherAppIsKeptInDocs() {
        app.storeSession("+9779851000043")
        val uri = Uri.parse("content://com.example.files/docs/Notice.docx")
        shadowOf(app.ctx.contentResolver).registerInputStream(uri, "Levy notice for Magh".byteInputStream())
        app.start(Intent(Intent.ACTION_VIEW).setClass(app.ctx, MainActivity::class.java)
            .setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
        app.waitFor("Loading DigiNepal Docs", 60_000)
        app.hostPage("""{"t":"loaded"}""")
        app.hostPage("""{"t":"modified","v":true}""")
        app.hostPage("""{"t":"saved","ok":true}""")
        app.back()
        app.waitFor("Save your changes", 30_000)
        app.tap("Keep in DigiNepal Docs")
        compose.waitUntil(60_000) { runBlocking { OfficeApi.list() }.map { it.name } == listOf("Notice.docx") }
    }

    /** An edited document, left: the page is asked to save it, and only once it has does Documents show again. */
    @Test fun anEditedDocumentIsSavedOnLeaving() {
        app.openStoredDocument("+9779851000162", "Ward minutes.docx")
        app.hostPage("""{"t":"modified","v":true}""")
        app.back()
        compose.waitUntil(30_000) { "__dn.save()" in app.editorPage().lastEvaluatedJavascript.orEmpty() }
        assertEquals(Screen.OfficeEditor, app.router.screen)
        app.hostPage("""{"t":"saved","ok":true}""")
        compose.waitUntil(30_000) { app.router.screen == Screen.Documents }
        assertEquals(null, ShadowToast.getTextOfLatestToast())   // "Still saving in the background." had the save not come back
    }

    /** A document another app lets us write, edited, then saved back: the sender's file gets the saved document's bytes. */
    @Test fun anEditedDocumentFromAnotherAppIsSavedBackToTheOriginal() {
        app.storeSession("+9779851000044")
        val uri = Uri.parse("content://com.example.files/docs/Budget.docx")
        shadowOf(app.ctx.contentResolver).registerInputStream(uri, "Ward budget for Poush".byteInputStream())
        val original = java.io.ByteArrayOutputStream()
        shadowOf(app.ctx.contentResolver).registerOutputStream(uri, original)
        app.start(Intent(Intent.ACTION_VIEW).setClass(app.ctx, MainActivity::class.java)
            .setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        app.waitFor("Loading DigiNepal Docs", 60_000)
        app.hostPage("""{"t":"loaded"}""")
        app.hostPage("""{"t":"modified","v":true}""")
        app.hostPage("""{"t":"saved","ok":true}""")
        app.back()
        app.waitFor("Save your changes", 30_000)
        app.tap("Save to the original file")
        compose.waitUntil(60_000) { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "Saved to the original file." }
        // The server's copy of the document (as the editor saved it) is what the sender's file now holds.
        assertEquals("Ward budget for Poush", original.toString())
        // The copy made for editing is dropped from DigiNepal Docs.
        compose.waitUntil(60_000) { runBlocking { OfficeApi.list() }.isEmpty() }
    }
}

/** The Office editor's Export PDF (a class of its own: after it, the next test's start did not settle). */
@RunWith(RobolectricTestRunner::class)
class OfficeExportTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @After fun close() { runCatching { app.scenario.close() } }

    /** Export PDF: the server can't convert here, so the editor's own export is asked for and the PDF goes to the share sheet. */
    @Test fun exportADocumentAsPdfAndShareIt() {
        app.openStoredDocument("+9779851000042", "Ward report.docx")
        compose.waitUntil(30_000) { app.texts().none { "Loading DigiNepal Docs" in it } }
        compose.onAllNodes(hasContentDescription("More"))[0].performClick()
        compose.waitForIdle()
        app.tap("Export PDF")
        // The host page is asked for the editor's PDF and hands it back.
        compose.waitUntil(60_000) { "exportAs('pdf')" in app.editorPage().lastEvaluatedJavascript.orEmpty() }
        val pdf = "%PDF-1.4 Ward report".toByteArray()
        app.hostPage("""{"t":"download","data":"${Base64.encodeToString(pdf, Base64.NO_WRAP)}","mime":"application/pdf"}""")
        var sent: Intent? = null
        // Past the permission requests the screens made, the share sheet.
        compose.waitUntil(60_000) { app.scenario.onActivity { a -> sent = sent ?: generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER } }; sent != null }
        assertEquals(Intent.ACTION_CHOOSER, sent!!.action)
        @Suppress("DEPRECATION") val inner = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", inner.type)
        @Suppress("DEPRECATION") val stream = inner.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("Ward report.pdf", stream.lastPathSegment)
        assertEquals("%PDF-1.4 Ward report", app.ctx.contentResolver.openInputStream(stream)!!.use { String(it.readBytes()) })
    }
}

/** The Office editor's Print (a class of its own, as Export PDF). */
@RunWith(RobolectricTestRunner::class)
class OfficePrintTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @After fun close() { runCatching { app.scenario.close() } }

    /** Print: the editor's print output goes to the system PrintManager (Robolectric has no print service, so it logs that and stops). */
    @Test fun printADocument() {
        app.openStoredDocument("+9779851000163", "Ward notice.docx")
        compose.waitUntil(30_000) { app.texts().none { "Loading DigiNepal Docs" in it } }
        compose.onAllNodes(hasContentDescription("More"))[0].performClick()
        compose.waitForIdle()
        app.tap("Print")
        compose.waitUntil(60_000) { "__dn.print()" in app.editorPage().lastEvaluatedJavascript.orEmpty() }
        app.hostPage("""{"t":"download","data":"${Base64.encodeToString("%PDF-1.4 Ward notice".toByteArray(), Base64.NO_WRAP)}","mime":"application/pdf"}""")
        compose.waitUntil(60_000) { ShadowLog.getLogsForTag("PrintManager").any { "android.software.print" in it.msg } }
        assertEquals("%PDF-1.4 Ward notice", java.io.File(app.ctx.cacheDir, "Ward notice.pdf").readText())
    }
}

/** The editor's WebView: under Robolectric its host page does not run, so a test plays the page's part on it. */
private fun App.editorPage(): org.robolectric.shadows.ShadowWebView {
    fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    var web: WebView? = null
    scenario.onActivity { web = find(it.window.decorView) }
    return shadowOf(web!!)
}

/** The host page sends [message] to the app through its dnNative bridge. */
private fun App.hostPage(message: String) {
    val bridge = editorPage().getJavascriptInterface("dnNative")
    bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, message)
    compose.waitForIdle()
}

/** Signs [phone] in, stores a document named [name] for it and opens it in the editor, whose page has loaded. */
private fun App.openStoredDocument(phone: String, name: String) {
    storeSession(phone)
    start()
    runBlocking { OfficeApi.create("docx", name) }
    scenario.onActivity { it.router.openDocuments() }
    waitFor(name, 60_000)
    tap(name)
    waitFor("Loading DigiNepal Docs", 60_000)
    hostPage("""{"t":"loaded"}""")
}
