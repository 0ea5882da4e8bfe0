package com.telriRen.gov.np

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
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
}
