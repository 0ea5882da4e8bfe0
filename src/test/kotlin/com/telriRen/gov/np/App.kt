package com.telriRen.gov.np

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import backend.Backend
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher

/**
 * Test helper shared by the start test, the job tests and the start command: starts the backend
 * stand-in (once per run, pointing the app at it before Api is first used) and MainActivity, and
 * plays the phone's screen: read its texts, tap a text, type into a field, back, screenshot.
 * With [pressOnly] (for [mainThreadComposeRule]) a tap presses the control as an accessibility service
 * does, without scrolling it into view first.
 */
class App(val compose: ComposeTestRule, val pressOnly: Boolean = false) {
    val backend: Backend = Companion.backend
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    /** Launch MainActivity; [prepare] runs first, for example to store a session. */
    fun start(prepare: (Context) -> Unit = {}): App = start(null, prepare)

    /** Launch MainActivity with [intent], as a tapped notification does. */
    fun start(intent: android.content.Intent?, prepare: (Context) -> Unit = {}): App {
        prepare(ctx)
        // FileProvider keeps its roots per process; each test here has a data folder of its own.
        org.robolectric.util.ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
        // What the library start-up provider does on a device.
        if (!WorkManager.isInitialized()) WorkManager.initialize(ctx, Configuration.Builder().build())
        scenario = if (intent != null) ActivityScenario.launch(intent) else ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        return this
    }

    val router: Router get() { lateinit var r: Router; scenario.onActivity { r = it.router }; return r }

    /** Run [block] while the stand-in's answers pass through [answer], which gets each request and the usual answers. */
    fun withAnswers(answer: (okhttp3.mockwebserver.RecordedRequest, okhttp3.mockwebserver.Dispatcher) -> okhttp3.mockwebserver.MockResponse, block: () -> Unit) {
        val server = Backend::class.java.getDeclaredField("server").apply { isAccessible = true }.get(backend) as okhttp3.mockwebserver.MockWebServer
        val answers = server.dispatcher
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = answer(request, answers)
        }
        try { block() } finally { server.dispatcher = answers }
    }

    /** Every text on screen, top to bottom. */
    fun texts(): List<String> {
        compose.waitForIdle()
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text.replace('\n', ' ') }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            n.children.forEach(::walk)
        }
        // Dialogs and sheets are roots of their own.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    /** Wait (the backend answers on another thread) until a text containing [text] shows. */
    fun waitFor(text: String, timeoutMs: Long = 30_000) {
        try { compose.waitUntil(timeoutMs) { texts().any { text in it } } }
        catch (e: androidx.compose.ui.test.ComposeTimeoutException) { throw AssertionError("\"$text\" did not show; the screen shows ${texts()}", e) }
    }

    /** Tap the text (an exact match first, else the first text containing it). */
    fun tap(text: String) {
        val exact = compose.onAllNodes(hasText(text), useUnmergedTree = true)
        val nodes = if (exact.fetchSemanticsNodes().isNotEmpty()) exact else compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)
        if (pressOnly) {
            var n: SemanticsNode? = nodes[0].fetchSemanticsNode()
            while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
            val id = n?.id
            compose.onNode(SemanticsMatcher("the control holding \"$text\"") { it.id == id }, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
        } else {
            runCatching { nodes[0].performScrollTo() }   // below the fold, a person would scroll to it first
            nodes[0].performClick()
        }
        compose.waitForIdle()
    }

    /** Tap [text] until [shows] appears: data arriving between a tap's down and up can move the row away. */
    fun tapUntil(text: String, shows: String, timeoutMs: Long = 60_000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            tap(text)
            try { compose.waitUntil(10_000) { texts().any { shows in it } }; return }
            catch (e: androidx.compose.ui.test.ComposeTimeoutException) { if (System.currentTimeMillis() > end) throw AssertionError("\"$shows\" did not show after tapping \"$text\"; the screen shows ${texts()}", e) }
        }
    }

    /** Type [value] into the field holding [field]; a number picks the field by its place, blank the first. */
    fun type(field: String, value: String) {
        val n = field.toIntOrNull()
        val m = if (field.isBlank() || n != null) hasSetTextAction() else hasSetTextAction() and hasText(field, substring = true)
        compose.onAllNodes(m)[n ?: 0].performTextReplacement(value)
        compose.waitForIdle()
    }

    fun back() { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }

    /** Answer the photo picker the screen started (past any permission requests) with a small JPEG named [name] in the cache. */
    fun pickPhoto(name: String): File {
        val photo = File(ctx.cacheDir, name)
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        scenario.onActivity { a ->
            val s = org.robolectric.Shadows.shadowOf(a)
            val picker = generateSequence { s.nextStartedActivityForResult }.first { !it.intent.action.orEmpty().endsWith("REQUEST_PERMISSIONS") }
            s.receiveResult(picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(photo)))
        }
        return photo
    }

    /** Save what the screen shows as a PNG. */
    fun screenshot(file: File) {
        compose.waitForIdle()
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            file.absoluteFile.parentFile?.mkdirs()
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** Sign [phone] in through the app's Api against the stand-in and store the session as the app does. */
    fun storeSession(phone: String): Pair<String, String> = kotlinx.coroutines.runBlocking {
        com.telriRen.gov.np.core.Api.startOtp(phone)
        val v = com.telriRen.gov.np.core.Api.verifyOtp(phone, backend.otpCodes.getValue(phone))
        ctx.getSharedPreferences("diginpl", Context.MODE_PRIVATE).edit()
            .putString("userId", v.user_id).putString("sessionToken", v.session_token).putString("phoneNumber", phone).commit()
        v.user_id to v.session_token
    }

    companion object {
        // The calls' built-in TURN host is a real address; every run here names the local machine instead.
        val backend: Backend by lazy {
            Backend().start().also { System.setProperty("diginpl.api.base", it.url); System.setProperty("diginpl.turn.host", "localhost") }
        }
    }
}

/**
 * A compose rule under which the screens' coroutines resume on the main thread, as on a phone (the
 * rule's default dispatcher resumes them on whatever thread finished the network call, where a player
 * or a toast fails): they run on a test dispatcher that the rule's waits drive. A scroll runs only in
 * those waits, so the [App] on this rule is made with pressOnly.
 */
@OptIn(ExperimentalTestApi::class)
fun mainThreadComposeRule(): ComposeTestRule = createEmptyComposeRule(StandardTestDispatcher())
