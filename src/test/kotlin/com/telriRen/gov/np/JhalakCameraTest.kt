// These shadows play the camera device under Robolectric, which has none: the provider binds without a camera,
// a picture is a small solid-colour JPEG and a recording is a few bytes, finalized when it is stopped.
package com.telriRen.gov.np

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.PendingRecording
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import com.telriRen.gov.np.core.jhalak.JhalakUploads
import com.telriRen.gov.np.ui.screens.jhalak.CreateMode
import com.telriRen.gov.np.ui.screens.jhalak.JRoute
import com.telriRen.gov.np.ui.screens.jhalak.JhalakNav
import java.util.concurrent.Executor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion", isInAndroidSdk = false)
class ShadowCameraProviders {
    /**
     * Builds the provider reflectively through its first declared constructor, passing a fresh
     * LifecycleCameraProviderImpl, and wraps it in an already completed future, so the screen's
     * listener gets a provider at once with no CameraX configuration behind it.
     */
    @Implementation fun getInstance(ctx: android.content.Context) = androidx.camera.core.impl.utils.futures.Futures.immediateFuture(
        ProcessCameraProvider::class.java.declaredConstructors[0].apply { isAccessible = true }
            .newInstance(Class.forName("androidx.camera.lifecycle.LifecycleCameraProviderImpl").newInstance()) as ProcessCameraProvider)
}

@Implements(ProcessCameraProvider::class, isInAndroidSdk = false)
class ShadowCameraProvider {
    /**
     * Binding returns null in place of a Camera and attaches nothing, so the screen goes on with
     * no device behind its preview, and its capture and record calls land in the shadows below.
     */
    @Implementation fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? = null
}

@Implements(ImageCapture::class, isInAndroidSdk = false)
class ShadowImageCapture {
    /**
     * The JPEG is written to the options' file before onImageSaved is posted to the caller's
     * executor, so the file is complete by the time the screen reacts. Only file-based output
     * options work here: o.file!! throws for any other kind.
     */
    @Implementation fun takePicture(o: ImageCapture.OutputFileOptions, e: Executor, cb: ImageCapture.OnImageSavedCallback) {
        // A 64×48 bitmap filled with PHOTO at JPEG quality 95. The story test reads pixel (32,
        // 24), the centre, where a solid fill leaves only JPEG rounding.
        o.file!!.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(PHOTO) }.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        e.execute { cb.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(o.file))) }
    }
    /**
     * The colour the photo test compares each channel against, allowing a difference of up to 11.
     */
    companion object { val PHOTO = Color.rgb(20, 160, 220) }
}

/**
 * start writes RECORDED to the output file at once and returns a Recording. stop sends a Finalize
 * event through the pending recording's own listener. The pending field is the only state the two
 * share, so stop works only after start on the same recorder.
 */
@Implements(Recorder::class, isInAndroidSdk = false)
class ShadowRecorder {
    private var pending: PendingRecording? = null

    @Implementation fun start(p: PendingRecording): Recording {
        // Kept for stop, which receives only the Recording but needs the output options, the
        // executor and the listener.
        pending = p
        (p["getOutputOptions"] as FileOutputOptions).file.writeBytes(RECORDED)
        // The Recording comes from CameraX's package-private factory, which pkg finds by name and
        // argument count.
        return pkg(Recording::class.java, "from", p, 1L) as Recording
    }

    @Suppress("UNCHECKED_CAST")
    @Implementation fun stop(r: Recording, error: Int, cause: Throwable?) {
        // Throws if stop is called on a recorder that never started.
        val p = pending!!
        val out = p["getOutputOptions"] as FileOutputOptions
        // The stats report RECORDED.size (4096) as their byte count, with audio stats built by the
        // same reflective factory.
        val stats = pkg(androidx.camera.video.RecordingStats::class.java, "of", 0L, RECORDED.size.toLong(), pkg(androidx.camera.video.AudioStats::class.java, "of", 0, null, 0.0, 0L))
        // A finalize event whose output results point at the file start wrote. It goes through the
        // recording's listener executor, as a device recorder's event would.
        val done = pkg(VideoRecordEvent::class.java, "finalize", out, stats, pkg(androidx.camera.video.OutputResults::class.java, "of", Uri.fromFile(out.file))) as VideoRecordEvent
        (p["getListenerExecutor"] as Executor).execute { (p["getEventListener"] as androidx.core.util.Consumer<VideoRecordEvent>).accept(done) }
    }

    /** PendingRecording's getters are hidden from Kotlin callers. */
    private operator fun PendingRecording.get(getter: String): Any = javaClass.getMethod(getter).invoke(this)

    companion object {
        // Byte i is 3·i truncated to a byte; index 100, for example, gives 300, which is stored as
        // 44. Both the clip test and the hold test require the queued file to equal this array
        // exactly.
        val RECORDED = ByteArray(4096) { (it * 3).toByte() }
        /** CameraX's package-private factory [name] of [c]. */
        fun pkg(c: Class<*>, name: String, vararg a: Any?): Any =
            c.declaredMethods.first { it.name == name && it.parameterCount == a.size }.apply { isAccessible = true }.invoke(null, *a)
    }
}

/** Jhalak create from the camera: a photo story and a recorded clip, through the screen's own CameraX calls, into the upload queue. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCameraProviders::class, ShadowCameraProvider::class, ShadowImageCapture::class, ShadowRecorder::class])
class JhalakCameraTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = App(compose, pressOnly = true)

    /**
     * runCatching ignores a failure to close, such as a scenario that never started.
     */
    @org.junit.After fun closeTheApp() { runCatching { app.scenario.close() } }

    /** Open the camera in [mode] with camera and microphone allowed. */
    private fun openCamera(phone: String, mode: CreateMode) {
        // With both permissions granted, the screen opens the camera rather than the gallery gate,
        // and the "Gallery" row then marks the camera controls as shown.
        shadowOf(app.ctx as android.app.Application).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        app.openJhalak(phone, JRoute.Create(mode))
        app.waitFor("Gallery", 60_000)
    }

    /** The shutter has no text: it sits centred above the Gallery row, a 16 dp spacer between. Tap it, or do [gesture] there. */
    private fun shutter(gesture: TouchInjectionScope.(Offset) -> Unit = { click(it) }) {
        val row = compose.onAllNodesWithText("Gallery")[0].fetchSemanticsNode().boundsInRoot
        val root = compose.onAllNodes(isRoot())[0]
        // The tap point sits 54 dp above the top of the Gallery row: the 16 dp spacer plus a
        // further 38 dp. At density 2, for example, that is 108 px higher.
        val y = row.top - with(compose.density) { (16 + 38).dp.toPx() }
        // The touch goes to the root at the screen's horizontal centre, so it hits whatever is
        // drawn at that point. The gesture lambda receives that point.
        root.performTouchInput { gesture(Offset(centerX, y)) }
        // Lets the capture or record callbacks, and the recompositions they cause, settle before
        // the next step.
        compose.waitForIdle()
    }

    /**
     * NATIVE graphics are needed so the saved JPEG decodes to real pixels.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the photo's pixels are read back
    @Test fun takeAPhotoStoryWithTheCamera() {
        openCamera("+97798780001", CreateMode.Story)
        // In Story mode a single tap takes a photo through ShadowImageCapture.
        shutter()
        app.waitFor("New story", 30_000)
        app.tap("Publish")
        compose.waitUntil(30_000) { JhalakNav.top == JRoute.Mine }
        val px = BitmapFactory.decodeFile(JhalakUploads.jobs.value.single { it.kind == "story" }.filePath).getPixel(32, 24)
        // Shifts of 0, 8 and 16 pick blue, green and red. Each must lie within 11 of PHOTO, and
        // alpha is not checked.
        check(listOf(0, 8, 16).all { Math.abs((px shr it and 255) - (ShadowImageCapture.PHOTO shr it and 255)) < 12 }) { "the story is the photo: ${Integer.toHexString(px)}" }
    }

    @Test fun recordAClipWithTheCamera() {
        openCamera("+97798780002", CreateMode.Clip)
        shutter()
        // In Clip mode the first tap starts a recording, which writes RECORDED, and the second
        // stops it, which sends the finalize event.
        shutter()
        app.waitFor("New clip", 30_000)
        app.tap("Publish")
        compose.waitUntil(30_000) { JhalakNav.top == JRoute.Mine }
        // The queued clip must hold the recorded bytes unchanged.
        check(java.io.File(JhalakUploads.jobs.value.single { it.kind == "clip" }.filePath).readBytes().contentEquals(ShadowRecorder.RECORDED))
    }

    @Test fun holdTheShutterToRecordAStory() {
        openCamera("+97798780003", CreateMode.Story)
        // Held for three seconds, as a person records a story: it is still recording (no details yet) until let go.
        shutter { down(it) }
        // Moves the compose clock 3 s forward while the finger stays down. The check then confirms
        // the press has not yet ended the recording.
        compose.mainClock.advanceTimeBy(3_000)
        check(app.texts().none { it == "Preparing" || it == "New story" }) { "stopped while held: ${app.texts()}" }
        shutter { up() }
        app.waitFor("New story", 30_000)
        app.tap("Publish")
        compose.waitUntil(30_000) { JhalakNav.top == JRoute.Mine }
        // A held shutter in Story mode records a video: the story job holds RECORDED rather than a
        // JPEG.
        check(java.io.File(JhalakUploads.jobs.value.single { it.kind == "story" }.filePath).readBytes().contentEquals(ShadowRecorder.RECORDED))
    }
}
