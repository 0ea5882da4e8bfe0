package com.telriRen.gov.np

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import backend.JhalakSoundRow
import backend.JhalakVideoRow
import backend.jhalak
import com.telriRen.gov.np.core.jhalak.JhalakUploads
import com.telriRen.gov.np.ui.screens.jhalak.CreateMode
import com.telriRen.gov.np.ui.screens.jhalak.JRoute
import com.telriRen.gov.np.ui.screens.jhalak.JhalakNav
import java.util.UUID
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jhalak video: viewing stories, and creating a clip (gallery pick, sound, details) into the upload queue. */
@RunWith(RobolectricTestRunner::class)
class JhalakCreateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = App(compose)

    @Test fun storiesOpenFromTheTrayAndAreMarkedViewed() {
        val id = app.published("u_jh_asha", "Asha Lama", "Momo stall at Asan", "", kind = "story")
        app.openJhalak("+9779822000002")
        app.waitFor("Asha", 60_000)
        app.tap("Asha")
        app.waitFor("Momo stall at Asan", 30_000)
        val me = app.router.userId
        compose.waitUntil(30_000) { app.backend.jhalak.videos.getValue(id).seen.containsKey(me) }
    }

    @Test fun createPublishesAGalleryClipWithASoundToTheUploadQueue() {
        app.backend.users.putIfAbsent("u_jh_dawa", buildJsonObject { put("user_id", "u_jh_dawa"); put("display_name", "Dawa Sherpa"); put("created_at_ms", 1L) })
        val sound = JhalakSoundRow("s_bells1", "u_jh_dawa", "bells.mp3", ByteArray(64) { it.toByte() }, System.currentTimeMillis()).apply {
            fields = buildJsonObject { put("title", "Temple bells"); put("category", "folk"); put("visibility", "public") }
            published = true
        }
        app.backend.jhalak.sounds[sound.id] = sound
        app.openJhalak("+9779822000003", JRoute.Create(CreateMode.Clip))
        // No camera permission here: the gate offers the gallery, which answers with a video file.
        app.waitFor("Pick from gallery instead", 60_000)
        app.tap("Pick from gallery instead")
        val file = java.io.File(app.ctx.cacheDir, "rara.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        app.scenario.onActivity { a ->
            val s = shadowOf(a)
            s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        app.waitFor("Add sound", 30_000)
        app.tap("Add sound")
        app.waitFor("Temple bells", 30_000)
        app.tap("Temple bells")
        app.waitFor("♪ Temple bells", 30_000)
        app.type("Title", "Rara at noon")
        app.tap("Publish")
        // My uploads lists the queued job under its title.
        compose.waitUntil(30_000) { JhalakNav.top == JRoute.Mine && "Rara at noon" in app.texts() }
        check(JhalakUploads.jobs.value.any { it.meta.title == "Rara at noon" && it.meta.sound_id == sound.id && it.kind == "clip" })
    }
}
