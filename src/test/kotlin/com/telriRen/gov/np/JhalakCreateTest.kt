/*
 * Drives the Jhalak screens under Robolectric against the in-process backend: stories are viewed,
 * listed by who has seen them, deleted and replied to, and clips and photo stories are picked from
 * the gallery, given a sound, trimmed or coloured, and published into the upload queue. Each
 * gallery or sound pick is answered by returning a result for the activity's next
 * started-for-result intent. JhalakUploadTest then runs each queued job's work by its unique name,
 * including pause, resume, retry and a server that limits chunk size. The VideoParser shadow lets
 * the trim test give a picked file a duration by writing a metadata key as the file's text.
 */
package com.telriRen.gov.np

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import backend.JhalakVideoRow
import backend.PeopleState
import backend.chats
import backend.jhalak
import com.telriRen.gov.np.core.jhalak.JhalakUploads
import com.telriRen.gov.np.ui.screens.jhalak.CreateMode
import com.telriRen.gov.np.ui.screens.jhalak.JRoute
import com.telriRen.gov.np.ui.screens.jhalak.JhalakNav
import java.io.File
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * Jhalak video: viewing stories, seeing who has seen my story, and creating a clip (gallery pick, sound, details) or a
 * photo story with a colour preset into the upload queue.
 * The screens use players, which must be used on the main thread, where the effects run under this rule.
 */
@RunWith(RobolectricTestRunner::class)
class JhalakCreateTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    /** An earlier test's activity left open keeps its windows, and Compose may never settle in the next test. */
    @org.junit.After fun closeTheApp() { runCatching { app.scenario.close() } }

    @Test fun storiesOpenFromTheTrayAndAreMarkedViewed() {
        val id = app.published("u_jh_asha", "Asha Lama", "Momo stall at Asan", "", kind = "story")
        app.openJhalak("+9779822000002")
        app.waitFor("Asha", 60_000)
        app.tap("Asha")
        app.waitFor("Momo stall at Asan", 30_000)
        val me = app.router.userId
        // No UI text is checked here: the test polls the backend until the viewer's user id
        // appears in the story's seen map.
        compose.waitUntil(30_000) { app.backend.jhalak.videos.getValue(id).seen.containsKey(me) }
    }

    @Test fun aContactsStoryShowsOnTheChatsHomeAndOpensInTheViewer() {
        app.published("u_jh_tashi", "Tashi Gurung", "Prayer wheels at Boudha", "", kind = "story")
        app.storeSession("+9779822000016")
        app.start()
        // The session is started directly and the router sent to Home, so the story is reached
        // from the chats home's tray rather than from Jhalak.
        app.scenario.onActivity { it.router.go(Screen.Home) }
        app.waitFor("Tashi", 60_000)
        app.tap("Tashi")
        app.waitFor("Prayer wheels at Boudha", 30_000)
    }

    @Test fun myStoryShowsWhoHasSeenIt() {
        val (me, _) = app.storeSession("+9779822000005")
        val id = app.published(me, "Me", "Prayer flags at Swayambhu", "", kind = "story")
        // The viewer must exist as a backend user for the seen-by list to show a display name.
        app.backend.users["u_jh_nima"] = buildJsonObject { put("user_id", "u_jh_nima"); put("display_name", "Nima Sherpa"); put("created_at_ms", 1L) }
        // A single seen entry, written straight into the backend, is what makes the later text
        // read "1 person".
        app.backend.jhalak.videos.getValue(id).seen["u_jh_nima"] = System.currentTimeMillis()
        app.openJhalak("+9779822000005", JRoute.Mine)
        app.waitFor("Prayer flags at Swayambhu", 30_000)
        app.tap("Prayer flags at Swayambhu")
        app.waitFor("Seen by", 30_000)
        app.tap("Seen by")
        app.waitFor("Seen by 1 person", 30_000)
        app.waitFor("Nima Sherpa")
    }

    @Test fun deleteMyStory() {
        val (me, _) = app.storeSession("+9779822000006")
        val id = app.published(me, "Me", "Rainy Thamel lane", "", kind = "story")
        app.openJhalak("+9779822000006", JRoute.Mine)
        app.waitFor("Rainy Thamel lane", 30_000)
        app.tap("Rainy Thamel lane")
        app.waitFor("Your story", 30_000)
        // The header's icons beside "Your story": the avatar, Delete, Close.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Your story")))[1].performClick()
        app.waitFor("Delete this story?", 30_000)
        app.tap("Delete")
        // Deleting keeps the video record and sets its status to "removed". The viewer must also
        // close, which removes its "Your story" header.
        compose.waitUntil(30_000) { app.backend.jhalak.videos.getValue(id).status == "removed" && app.texts().none { "Your story" in it } }
    }

    @Test fun aStoryReplyReachesTheOwnerAsAChatMessage() {
        app.published("u_jh_pema", "Pema Dolma", "Yak cheese in Kyanjin", "", kind = "story")
        val (me, _) = app.storeSession("+9779822000007")
        PeopleState.follows.add(me to "u_jh_pema")
        app.openJhalak("+9779822000007")
        app.waitFor("Pema", 60_000)
        app.tap("Pema")
        app.waitFor("Yak cheese in Kyanjin", 30_000)
        app.type("Reply to", "Looks tasty!")
        compose.onAllNodesWithContentDescription("Send reply")[0].performClick()
        app.waitFor("Reply sent to chat", 30_000)
        // The reply must arrive as a chat message from the viewer to the story's owner, with the
        // exact text.
        check(app.backend.chats.messages.any { it.from == me && it.to == "u_jh_pema" && it.body == "Looks tasty!" })
    }

    @Test fun createPublishesAGalleryClipWithASoundToTheUploadQueue() {
        // The sound belongs to another user; the sound picker must list it for the clip to use.
        val sound = app.publishedSound("u_jh_dawa", "Dawa Sherpa", "s_bells1", "bells.mp3", "Temple bells")
        app.openJhalak("+9779822000003", JRoute.Create(CreateMode.Clip))
        // No camera permission here: the gate offers the gallery, which answers with a video file.
        app.waitFor("Pick from gallery instead", 60_000)
        app.tap("Pick from gallery instead")
        // 4096 arbitrary bytes named .mp4. Together with the MIME mapping added next, this is
        // enough for the screen to treat the file as a video.
        val file = java.io.File(app.ctx.cacheDir, "rara.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        app.scenario.onActivity { a ->
            val s = shadowOf(a)
            // Answers the picker the screen opened with RESULT_OK and the file's URI.
            // nextStartedActivityForResult takes that intent off the queue, so each pick is
            // answered once.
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
        // The queued job must carry the chosen sound's id and the kind "clip".
        check(JhalakUploads.jobs.value.any { it.meta.title == "Rara at noon" && it.meta.sound_id == sound.id && it.kind == "clip" })
    }

    /**
     * The VideoParser shadow is installed for this test only.
     */
    @org.robolectric.annotation.Config(shadows = [VideoParser::class])
    @Test fun trimAVideoBeforePublishing() {
        app.openJhalak("+97798790001", JRoute.Create(CreateMode.Clip))
        app.waitFor("Pick from gallery instead", 60_000)
        app.tap("Pick from gallery instead")
        // The key is the text that the picked file will contain. VideoParser reads that text back,
        // so the screen sees a duration of 10000 ms.
        ShadowMediaMetadataRetriever.addMetadata("ten seconds of Rara", MediaMetadataRetriever.METADATA_KEY_DURATION, "10000")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        answerPicker(Uri.fromFile(File(app.ctx.cacheDir, "rara.mp4").apply { writeText("ten seconds of Rara") }))
        app.waitFor("Trim · 0:00 – 0:10", 30_000)
        // The two SetProgress nodes are the trim's start and end handles. Fractions 0.2 and 0.6 of
        // 10 s give 2 s and 6 s, shown as 0:02 – 0:06.
        val thumbs = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        thumbs[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.2f) }
        thumbs[1].performSemanticsAction(SemanticsActions.SetProgress) { it(0.6f) }
        app.waitFor("Trim · 0:02 – 0:06")
        // The app's copy of the pick holds one video track.
        val pick = JhalakUploads.uploadDir(app.ctx).listFiles()!!.single { it.name.startsWith("pick_") }
        val samples = ByteArray(2048) { (it * 3).toByte() }
        // MediaExtractor, opened on the copied file's path, now yields one 64×48 avc track with
        // these samples, which gives the trim step data to read.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(pick.absolutePath), MediaFormat.createVideoFormat("video/avc", 64, 48), samples)
        app.type("Title", "Rara, the middle")
        app.tap("Publish")
        compose.waitUntil(30_000) { JhalakNav.top == JRoute.Mine }
        val queued = File(JhalakUploads.jobs.value.single { it.meta.title == "Rara, the middle" }.filePath)
        // The queued file must be a trim_ output holding exactly the samples, and the pick_ copy
        // must be gone.
        check(queued.name.startsWith("trim_") && queued.readBytes().contentEquals(samples) && !pick.exists()) { "queued ${queued.name}" }
    }

    @OptIn(androidx.camera.lifecycle.ExperimentalCameraProviderConfiguration::class)
    @Test fun aLongVideoFromTheCameraScreensGalleryIsQueuedAsAVideo() {
        shadowOf(app.ctx as android.app.Application).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        // configureInstance is wrapped in runCatching, so a provider already configured in this
        // process does not fail the test.
        runCatching { androidx.camera.lifecycle.ProcessCameraProvider.configureInstance(androidx.camera.camera2.Camera2Config.defaultConfig()) }
        app.openJhalak("+9779872000004", JRoute.Create(CreateMode.Clip))
        app.waitFor("Gallery", 60_000)
        // Switching to Video before opening Gallery makes the job's kind "video" rather than
        // "clip".
        app.tap("Video")
        app.tap("Gallery")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        answerPicker(Uri.fromFile(java.io.File(app.ctx.cacheDir, "circuit.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }))
        app.waitFor("New video", 30_000)
        app.type("Title", "Annapurna circuit, day one")
        app.tap("Publish")
        compose.waitUntil(30_000) { JhalakNav.top == JRoute.Mine }
        check(JhalakUploads.jobs.value.any { it.meta.title == "Annapurna circuit, day one" && it.kind == "video" })
    }

    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)   // the colours are drawn into the photo's pixels
    @Test fun aColourPresetIsBakedIntoThePublishedPhoto() {
        app.openJhalak("+9779822000013", JRoute.Create(CreateMode.Story))
        app.waitFor("Pick from gallery instead", 60_000)
        app.tap("Pick from gallery instead")
        val photo = java.io.File(app.ctx.cacheDir, "marigold.jpg")
        photo.outputStream().use { android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
            .apply { eraseColor(android.graphics.Color.rgb(230, 120, 20)) }.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, it) }
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        answerPicker(Uri.fromFile(photo))
        app.waitFor("Mono", 30_000)
        app.tap("Mono")
        app.tap("Publish")
        compose.waitUntil(30_000) { JhalakNav.top == JRoute.Mine }
        val px = android.graphics.BitmapFactory.decodeFile(JhalakUploads.jobs.value.first { it.kind == "story" }.filePath).getPixel(32, 24)
        // The original red and blue differ by 210, so a difference under 30 holds only if the Mono
        // preset was written into the published file's pixels.
        check(Math.abs(android.graphics.Color.red(px) - android.graphics.Color.blue(px)) < 30) { "the published photo keeps its colours: ${Integer.toHexString(px)}" }
    }

    @Test fun aSoundFileUploadedFromThePickerIsPublishedAndPicked() {
        app.openJhalak("+9779867000001", JRoute.Create(CreateMode.Clip))
        app.waitFor("Pick from gallery instead", 60_000)
        app.tap("Pick from gallery instead")
        val clip = java.io.File(app.ctx.cacheDir, "bells.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        answerPicker(Uri.fromFile(clip))
        app.waitFor("Add sound", 30_000)
        app.tap("Add sound")
        app.waitFor("My sounds", 30_000)
        app.tap("My sounds")
        app.tapUntil("Upload a sound file", "Choose sound file")
        app.tap("Choose sound file")
        // Five seconds of 8 kHz mono 8-bit PCM.
        val data = ByteArray(40_000) { (128 + 60 * Math.sin(it * 0.2)).toInt().toByte() }
        // The standard 44-byte little-endian WAV header: RIFF size 36 + data length, a 16-byte fmt
        // chunk, PCM format 1, one channel, 8000 Hz, byte rate 8000 (8000 × 1 channel × 1 byte),
        // block align 1, 8 bits per sample, then the data chunk's length.
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data.size); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
            put("data".toByteArray()); putInt(data.size)
        }.array()
        val wav = java.io.File(app.ctx.cacheDir, "evening_bells.wav").apply { writeBytes(header + data) }
        answerPicker(Uri.fromFile(wav))
        app.waitFor("Sound title", 30_000)
        app.type("Sound title", "Evening bells")
        app.tap("Choose a category")
        // The picker behind the dialog has a Folk pill and the clip a Publish button: the menu's and the dialog's are the last.
        tapLast("Folk")
        app.tap("I own this or have the right to share it")
        tapLast("Publish")
        app.waitFor("♪ Evening bells", 30_000)
        val me = app.router.userId
        // The backend keeps the whole file, so the sound must hold 44 + 40,000 = 40,044 bytes,
        // belong to the signed-in user and be published.
        check(app.backend.jhalak.sounds.values.any { it.owner == me && it.published && it.bytes.size == 44 + data.size })
    }

    private fun tapLast(text: String) {
        val nodes = compose.onAllNodes(hasText(text) and hasClickAction())
        // Takes the last matching clickable node. With no match the index is -1 and the lookup
        // fails.
        nodes[nodes.fetchSemanticsNodes().size - 1].performClick()
        compose.waitForIdle()
    }

    /** The system picker the screen opened answers with [uri]. */
    private fun answerPicker(uri: Uri) = app.scenario.onActivity { a ->
        val s = shadowOf(a)
        // Same answer as the inline ones above. Each call takes the next unanswered
        // started-for-result intent, so calls must follow the screen's launches in order.
        s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}

/**
 * Jhalak's background upload of a queued clip, pausing and resuming it and retrying a failed one from My uploads (a class of its own:
 * the upload queue and the Realtime socket are one per process, so both tests are the same user).
 */
@RunWith(RobolectricTestRunner::class)
class JhalakUploadTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    @org.junit.After fun closeTheApp() { runCatching { app.scenario.close() } }

    /** Create a clip of [bytes] from the gallery titled [title] and publish it into the queue; My uploads shows it. */
    private fun queueClip(title: String, bytes: ByteArray): JhalakUploads.Job {
        // Every test in this class signs in with this same number.
        app.openJhalak("+9779822000009", JRoute.Create(CreateMode.Clip))
        app.waitFor("Pick from gallery instead", 60_000)
        app.tap("Pick from gallery instead")
        val file = java.io.File(app.ctx.cacheDir, "clip.mp4").apply { writeBytes(bytes) }
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        app.scenario.onActivity { a ->
            val s = shadowOf(a)
            s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        app.waitFor("Add sound", 30_000)
        app.type("Title", title)
        app.tap("Publish")
        // "Waiting to start" means the job is queued and its work has not yet run. The tests run
        // it themselves with runWork.
        compose.waitUntil(30_000) { JhalakNav.top == JRoute.Mine && "Waiting to start" in app.texts() }
        return JhalakUploads.jobs.value.single { it.meta.title == title }
    }

    /** The uploaded clip of [me] titled [title] holds [bytes] on the server and My uploads lists it published, the queue empty. */
    private fun published(me: String, title: String, bytes: ByteArray) {
        // The row's status chip follows its title; the queue's "Uploading" heading is gone.
        compose.waitUntil(30_000) { app.texts().let { t -> t.getOrNull(t.indexOf(title) + 1) == "Published" && "Uploading" !in t } }
        val v = app.backend.jhalak.videos.values.single { it.owner == me && (it.meta["title"] as? kotlinx.serialization.json.JsonPrimitive)?.content == title }
        // The server's video must be "ready", and its stored media must equal the clip's bytes.
        check(v.status == "ready" && app.backend.jhalak.media.getValue(v.id).contentEquals(bytes))
    }

    @Test fun aQueuedClipUploadsInTheBackgroundAndIsPublished() {
        // 300,000 bytes, where byte i is i mod 251.
        val bytes = ByteArray(300_000) { (it % 251).toByte() }
        val job = queueClip("Phewa at dusk", bytes)
        // The work is named "jhalak-up-" plus the job's local id. A success result means the job's
        // work finished in this single run.
        check(app.runWork("jhalak-up-${job.localId}") == androidx.work.ListenableWorker.Result.success())
        published(app.router.userId, "Phewa at dusk", bytes)
    }

    @Test fun retryAFailedUploadFromMyUploads() {
        val bytes = ByteArray(4096) { (it * 7).toByte() }
        val job = queueClip("Tansen bazaar", bytes)
        // The upload was refused part-way: its work ends and the job is left failed, as the worker leaves it.
        JhalakUploads.pause(app.ctx, job.localId)
        // Pausing, then setting Failed with an error text, leaves the job as a failed upload would
        // be; the row then shows that text.
        JhalakUploads.update(app.ctx, job.localId) { it.copy(state = JhalakUploads.State.Failed, error = "Upload failed: server said no") }
        app.waitFor("Upload failed: server said no")
        // The top bar's refresh reloads the list; the row's own is the last.
        compose.onAllNodesWithContentDescription("refresh").onLast().performClick()
        // Refreshing the row puts the job back in the queue as "Waiting to start".
        app.waitFor("Waiting to start")
        check(app.runWork("jhalak-up-${job.localId}") == androidx.work.ListenableWorker.Result.success())
        published(app.router.userId, "Tansen bazaar", bytes)
    }

    @Test fun pauseAndResumeAnUploadFromMyUploads() {
        val bytes = ByteArray(4096) { it.toByte() }
        val job = queueClip("Bandipur fog", bytes)
        compose.onAllNodesWithContentDescription("pause")[0].performClick()
        // "0%" shows that no bytes were sent before the pause.
        app.waitFor("Paused · 0%")
        compose.onAllNodesWithContentDescription("plus")[0].performClick()
        app.waitFor("Waiting to start")
        check(app.runWork("jhalak-up-${job.localId}") == androidx.work.ListenableWorker.Result.success())
        published(app.router.userId, "Bandipur fog", bytes)
    }

    /** A server that takes 256 KiB a chunk fails the first one; the next run resumes the bundle within that limit. */
    @Test fun aResumedUploadKeepsTheServersChunkLimit() {
        val bytes = ByteArray(600_000) { (it % 241).toByte() }
        // Counts PUT requests across both runs of the work.
        var puts = 0
        app.withAnswers({ request, answers ->
            when {
                request.method == "POST" && request.path == "/v1/jhalak/uploads" -> answers.dispatch(request).let { r ->
                    r.setBody(r.getBody()!!.readUtf8().replace("\"max_chunk_bytes\":8388608", "\"max_chunk_bytes\":262144")) }
                request.method != "PUT" -> answers.dispatch(request)
                // The first PUT gets a 503, so the first run ends with retry.
                puts++ == 0 -> okhttp3.mockwebserver.MockResponse().setResponseCode(503).setBody("""{"error":"unavailable"}""")
                // Any later PUT larger than 262,144 bytes is refused. The second run must
                // therefore split 600,000 bytes into chunks of 262,144, 262,144 and 75,712.
                request.bodySize > 262_144 -> okhttp3.mockwebserver.MockResponse().setResponseCode(400).setBody("""{"error":"bad_chunk"}""")
                else -> answers.dispatch(request)
            }
        }) {
            val job = queueClip("Rara lake", bytes)
            check(app.runWork("jhalak-up-${job.localId}") == androidx.work.ListenableWorker.Result.retry())
            check(app.runWork("jhalak-up-${job.localId}") == androidx.work.ListenableWorker.Result.success())
            published(app.router.userId, "Rara lake", bytes)
        }
    }
}

/** Plays the device's media parser: a video file reads as the metadata the test added under its text. */
@Implements(MediaMetadataRetriever::class)
class VideoParser : ShadowMediaMetadataRetriever() {
    /**
     * Reads the file at the URI's path as text and passes that text on as the data source, which
     * ShadowMediaMetadataRetriever matches against keys given to addMetadata. A URI with no path
     * throws at uri.path!!.
     */
    @Implementation override fun setDataSource(context: Context, uri: Uri) = setDataSource(DataSource.toDataSource(File(uri.path!!).readText()))
}
