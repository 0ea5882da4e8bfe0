package com.telriRen.gov.np

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ExperimentalCameraProviderConfiguration
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import backend.jhalak
import com.telriRen.gov.np.media.backdrop.Backdrop
import com.telriRen.gov.np.ui.screens.jhalak.JRoute
import com.telriRen.gov.np.ui.screens.jhalak.JhalakNav
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jhalak live: going live and ending it, from the screen or by dismissing its picture-in-picture window; choosing the camera's backdrop while live; watching a live and chatting with its streamer (LiveKit runs on the loopback stand-in). */
@RunWith(RobolectricTestRunner::class)
class JhalakLiveTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @After fun closeTheApp() { runCatching { app.scenario.close() } }

    private fun tapButton(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
        compose.waitForIdle()
    }

    /** Signs in as [phone] with the camera and microphone granted and opens the Go live form; returns the user id. */
    @OptIn(ExperimentalCameraProviderConfiguration::class)
    private fun openGoLive(phone: String): String {
        val (me, _) = app.storeSession(phone)
        shadowOf(app.ctx as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // What camera-camera2's manifest entry does on a device: CameraX's default configuration (the preview finds no camera here).
        runCatching { ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig()) }
        app.start()
        app.scenario.onActivity { JhalakNav.reset(JRoute.GoLive); it.router.go(Screen.Jhalak) }
        app.waitFor("Who can watch", 60_000)
        return me
    }

    /** Goes live as [phone] and opens the host's Backdrop sheet. */
    private fun goLiveAndOpenTheBackdrops(phone: String) {
        openGoLive(phone)
        app.type("Title", "Backdrop check")
        tapButton("Go live")
        compose.waitUntil(60_000) { "End" in app.texts() }
        compose.onAllNodesWithContentDescription("Backdrop")[0].performClick()
        app.waitFor("Blur or replace what's behind you", 30_000)
    }

    @Test fun chooseABackdropWhileLive() {
        goLiveAndOpenTheBackdrops("+9779865000010")
        app.pickBackdrop("Blur")
        assertEquals(Backdrop.BLUR_LIGHT, Backdrop.current.value)
        // The choice is kept in the backdrop preferences, which init reads back on the next launch.
        val saved = app.ctx.getSharedPreferences("backdrop", Context.MODE_PRIVATE).getString("option", null)
        assertEquals(Backdrop.BLUR_LIGHT, Backdrop.byId(saved))
    }

    @Test fun addYourOwnPhotoAsTheBackdrop() {
        goLiveAndOpenTheBackdrops("+9779865000011")
        app.pickBackdrop("Add photo")
        // The photo picker hands back a photo from the gallery.
        app.pickPhoto("terrace.jpg")   // past the live screen's permission requests, started before the picker
        compose.waitUntil(30_000) { app.texts(); Backdrop.current.value == Backdrop.CUSTOM }
        assertTrue(Backdrop.customFile(app.ctx).exists())
        app.waitFor("Your photo", 30_000)
    }

    @Test fun goLiveWithATitleAndEndIt() {
        val me = openGoLive("+9779865000001")
        app.type("Title", "Evening aarti at Pashupati")
        app.tap("Public")
        tapButton("Go live")
        compose.waitUntil(60_000) { "End" in app.texts() }
        app.waitFor("Evening aarti at Pashupati")
        val live = app.backend.jhalak.lives.values.single { it.owner == me }
        assertEquals("public", live.visibility)
        app.tap("End")
        app.waitFor("End your live stream?")
        app.tap("End live")
        app.waitFor("Live ended", 30_000)
        assertEquals("ended", live.status)
    }

    @Test fun dismissingThePictureInPictureWindowEndsTheLive() {
        val me = openGoLive("+9779865000012")
        app.type("Title", "Kites over Kirtipur")
        tapButton("Go live")
        compose.waitUntil(60_000) { "End" in app.texts() }
        val live = app.backend.jhalak.lives.values.single { it.owner == me }
        // Leaving the app puts the live in a window; dismissing it, Android stops the activity and tells it that it left PiP.
        app.scenario.onActivity { a ->
            InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(a)
            check(a.isInPictureInPictureMode)
            a.onPictureInPictureModeChanged(true, a.resources.configuration)
        }
        app.scenario.moveToState(Lifecycle.State.CREATED)
        app.scenario.onActivity { a -> a.onPictureInPictureModeChanged(false, a.resources.configuration) }
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); live.status == "ended" }
    }

    @Test fun goLiveWithChatOff() {
        val me = openGoLive("+9779872000002")
        app.type("Title", "Quiet morning puja")
        compose.onAllNodes(isToggleable())[0].performClick()   // the form's Live chat switch
        tapButton("Go live")
        compose.waitUntil(60_000) { "End" in app.texts() }
        assertEquals(false, app.backend.jhalak.lives.values.single { it.owner == me }.chat)
        // The stream's chat is off: no line can be written, for the host as for a viewer.
        app.waitFor("Chat is off for this stream.")
        assertTrue(app.texts().none { "Say something" in it })
    }

    @Test fun aViewerWatchesALiveAndChatsWithTheStreamer() {
        // The streamer is another user: their client goes live through the server and joins the room it hands out.
        val (_, streamerToken) = app.storeSession("+9779865000002")
        val body = JSONObject().put("title", "Tihar lights in Basantapur").put("visibility", "public").put("chat_enabled", true)
        val res = OkHttpClient().newCall(Request.Builder().url(app.backend.url + "/v1/jhalak/live")
            .header("Authorization", "Bearer $streamerToken")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().use { JSONObject(it.body!!.string()) }
        val liveId = res.getJSONObject("live").getString("id")
        val kit = res.getJSONObject("livekit")
        val streamer = LiveKit.create(app.ctx)
        val heard = CopyOnWriteArrayList<String>()
        val listen = CoroutineScope(Dispatchers.Default)
        listen.launch { streamer.events.events.collect { if (it is RoomEvent.DataReceived) heard += JSONObject(String(it.data)).getString("text") } }
        runBlocking { streamer.connect(kit.getString("url"), kit.getString("token")); streamer.localParticipant.setCameraEnabled(true) }

        app.storeSession("+9779865000003")
        app.start()
        app.scenario.onActivity { JhalakNav.reset(JRoute.Live(liveId)); it.router.go(Screen.Jhalak) }
        app.waitFor("Tihar lights in Basantapur", 60_000)
        compose.waitUntil(60_000) { app.texts(); streamer.remoteParticipants.isNotEmpty() }   // texts() lets the main looper run: the session joins the room from it

        // The streamer writes; the viewer's chat shows it.
        val line = JSONObject().put("type", "chat").put("text", "Namaste, everyone").put("name", "Sita").put("ts", System.currentTimeMillis())
        runBlocking { streamer.localParticipant.publishData(line.toString().toByteArray(), topic = "jhalak-chat") }
        app.waitFor("Namaste, everyone", 30_000)
        // The viewer answers; the streamer hears it.
        app.type("", "Beautiful lights!")
        compose.onAllNodesWithContentDescription("Send")[0].performClick()
        // The viewer's own line shows once it is sent.
        app.waitFor("Beautiful lights!", 30_000)
        compose.waitUntil(30_000) { app.texts(); "Beautiful lights!" in heard }
        listen.cancel()
        streamer.disconnect()
    }
}
