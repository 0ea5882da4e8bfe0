/*
 * Tests the Documents screen and the Vault. Files are seeded on the server through OfficeApi or
 * Api.vaultUpload under the signed-in session, and the UI then opens, renames, deletes, shares or
 * imports them. Row actions go through rowMenu. Outgoing intents are read from the activity's
 * Robolectric shadow. For sharing, the chooser's inner intent carries a content Uri whose bytes
 * must match the upload. For import, the picker's request code is answered through the activity
 * result registry. DocumentsVaultOpenTest is a class of its own because the chosen Documents tab
 * is remembered process-wide.
 */
package com.telriRen.gov.np

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.OfficeApi
import kotlinx.coroutines.runBlocking
import android.app.Activity
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Documents and the Vault: rename, delete and share an office document; the Vault lists the user's files and one is shared. */
@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    // A test's activity left running keeps Compose from settling in the next one.
    @After fun close() { runCatching { app.scenario.close() } }

    /**
     * Always opens the first row's More menu, so each test keeps a single file in the list.
     * waitForIdle lets the menu compose before its items are tapped.
     */
    private fun rowMenu() { compose.onAllNodesWithContentDescription("More")[0].performClick(); compose.waitForIdle() }

    @Test fun renameThenDeleteADocument() {
        app.storeSession("+9779827000003")
        app.start()
        runBlocking { OfficeApi.create("docx", "Budget.docx") }
        app.scenario.onActivity { it.router.openDocuments() }
        app.waitFor("Budget.docx", 60_000)
        rowMenu()
        app.tap("Rename")
        // Only the base name is typed; the list is expected to show it with the .docx extension
        // kept.
        app.type("", "Budget 2083")
        // Matching on both text and click action selects the dialog's confirm button rather than a
        // plain "Rename" label.
        compose.onAllNodes(hasText("Rename") and hasClickAction())[0].performClick()
        app.waitFor("Budget 2083.docx", 60_000)
        rowMenu()
        app.tap("Delete")
        app.waitFor("Delete file?", 30_000)
        // This second "Delete" is the confirm button of the dialog.
        app.tap("Delete")
        compose.waitUntil(60_000) { app.texts().none { "Budget" in it } }
        // The server's list must be empty too, not only the screen.
        assertEquals(emptyList<String>(), runBlocking { OfficeApi.list() }.map { it.name })
    }

    @Test fun shareADocumentFromTheOfficeList() {
        app.storeSession("+9779851000161")
        app.start()
        runBlocking { OfficeApi.upload("Ward budget for Magh".toByteArray(), "Ward budget.docx") }
        app.scenario.onActivity { it.router.openDocuments() }
        app.waitFor("Ward budget.docx", 60_000)
        rowMenu()
        app.tap("Share")
        var sent: Intent? = null
        // Started activities are drained until the chooser appears. Once it is found, sent is
        // kept, so later polls don't drain any more.
        compose.waitUntil(60_000) { app.scenario.onActivity { a -> sent = sent ?: generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER } }; sent != null }
        // The shared file sits in the chooser's wrapped intent as its EXTRA_STREAM Uri.
        @Suppress("DEPRECATION") val stream = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Reading the Uri back proves that the file handed out has the uploaded bytes.
        assertEquals("Ward budget for Magh", app.ctx.contentResolver.openInputStream(stream)!!.use { String(it.readBytes()) })
    }

    @Test fun theVaultListsTheUsersFilesAndOneIsShared() {
        app.storeSession("+9779827000004")
        app.start()
        runBlocking { Api.vaultUpload("Rent receipt, Baisakh".toByteArray(), "receipt.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document") }
        // The Vault screen is opened first, to check that it lists the uploaded file on its own.
        app.scenario.onActivity { it.router.go(Screen.Vault) }
        app.waitFor("receipt.docx", 60_000)
        // The Files tab of Documents downloads a vault file and hands it to the share sheet.
        app.scenario.onActivity { it.router.openDocuments() }
        app.waitFor("Files", 30_000)
        app.tap("Files")
        app.waitFor("receipt.docx", 60_000)
        rowMenu()
        app.tap("Share")
        var sent: Intent? = null
        // Here the first started activity is taken, whatever it is; its action is checked just
        // below.
        compose.waitUntil(60_000) { app.scenario.onActivity { a -> sent = sent ?: shadowOf(a).nextStartedActivity }; sent != null }
        assertEquals(Intent.ACTION_CHOOSER, sent!!.action)
        @Suppress("DEPRECATION") val inner = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, inner.action)
        // The shared copy holds the bytes downloaded from the vault.
        @Suppress("DEPRECATION") val stream = inner.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("Rent receipt, Baisakh", app.ctx.contentResolver.openInputStream(stream)!!.use { String(it.readBytes()) })
    }

    @Test fun importAFileFromThePhone() {
        app.storeSession("+9779851000051")
        app.start()
        val uri = Uri.parse("content://com.example.files/docs/Levy.docx")
        // Robolectric serves this stream for the Uri, so the app reads these bytes as though a
        // picker had returned a file from the phone.
        shadowOf(app.ctx.contentResolver).registerInputStream(uri, "Levy rates for Poush".byteInputStream())
        app.scenario.onActivity { it.router.openDocuments() }
        app.waitFor("New", 60_000)
        app.tap("New")
        app.waitFor("Import file", 30_000)
        app.tap("Import file")
        // The system picker opens; the person picks the file.
        var code: Int? = null
        // The app launches the picker for a result, and its request code is the one the result
        // must be dispatched with.
        compose.waitUntil(30_000) { app.scenario.onActivity { a -> code = code ?: shadowOf(a).nextStartedActivityForResult?.requestCode }; code != null }
        // Sends RESULT_OK with the file's Uri back through the activity's result registry, as the
        // system picker would.
        app.scenario.onActivity { it.activityResultRegistry.dispatchResult(code!!, Activity.RESULT_OK, Intent().setData(uri)) }
        compose.waitUntil(60_000) { app.router.screen == Screen.OfficeEditor }
        // The imported file is named Levy.docx, both as the editor's target and in the server list
        // below.
        assertEquals("Levy.docx", app.router.officeTarget?.name)
        assertEquals(listOf("Levy.docx"), runBlocking { OfficeApi.list() }.map { it.name })
    }
}

/** A vault file opened from Documents' Files tab, in a test process of its own (the Documents tab is remembered process-wide). */
@RunWith(RobolectricTestRunner::class)
class DocumentsVaultOpenTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    /**
     * Closing runs inside runCatching, so an error while closing doesn't replace the test's own
     * result.
     */
    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun openAVaultFileFromTheFilesTab() {
        app.storeSession("+9779874000001")
        app.start()
        runBlocking { Api.vaultUpload("Ward levy for Falgun".toByteArray(), "Ward levy.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document") }
        app.scenario.onActivity { it.router.openDocuments() }
        app.waitFor("Files", 30_000)
        app.tap("Files")
        app.waitFor("Ward levy.docx", 60_000)
        app.tap("Ward levy.docx")
        compose.waitUntil(30_000) { app.router.screen == Screen.OfficeEditor }
        // The editor target records that the file came from the vault rather than from the office
        // list.
        assertEquals("vault", app.router.officeTarget?.source)
        // The server opened an editor session on the vault file.
        app.waitFor("Loading DigiNepal Docs", 60_000)
    }
}
