package com.telriRen.gov.np.ui.screens.nepgo

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.media.FaceDetector
import android.os.SystemClock
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

// Face geometry off android.media.FaceDetector, sampled at most every 250 ms.
//
// The decoded frame is produced already UPRIGHT (rotation applied) and HORIZONTALLY
// MIRRORED, matching the front-camera preview.
class FaceAnalyzer(
    private val onSample: (FaceSample) -> Unit,
) : ImageAnalysis.Analyzer {

    companion object {
        const val MAX_FACES = 3
        const val DETECT_W = 240
    }

    private var detector: FaceDetector? = null
    private var dw = 0
    private var dh = 0
    private var lastMs = 0L
    private val found = arrayOfNulls<FaceDetector.Face>(MAX_FACES)

    override fun analyze(image: ImageProxy) {
        try {
            val now = SystemClock.elapsedRealtime()
            // Frames within 250 ms of the last sample are dropped, but still closed in the finally
            // below.
            if (now - lastMs < 250L) return
            lastMs = now
            val rgba = image.toBitmap()
            val rotation = image.imageInfo.rotationDegrees
            val uprightW = if (rotation % 180 == 0) rgba.width else rgba.height
            // Scales so the upright width becomes DETECT_W; e.g. a 640x480 buffer at 90° ends up
            // 240x320.
            val scale = DETECT_W.toFloat() / uprightW
            val m = Matrix().apply {
                postRotate(rotation.toFloat())
                postScale(-scale, scale) // upright + mirrored to match the preview
            }
            val src = Bitmap.createBitmap(rgba, 0, 0, rgba.width, rgba.height, m, true)
            // createBitmap may return its input unchanged, so the input is recycled only when a
            // new bitmap was made.
            if (src !== rgba) rgba.recycle()
            val w = src.width and 1.inv() // FaceDetector needs an even width
            val h = src.height
            // findFaces only accepts RGB_565 — a matrix-drawn bitmap stays ARGB_8888.
            val work565 = src.copy(Bitmap.Config.RGB_565, false)
            val frame = if (work565.width != w) {
                val cut = Bitmap.createBitmap(work565, 0, 0, w, h)
                if (cut !== work565) work565.recycle(); cut
            } else work565
            src.recycle()
            try {
                // A FaceDetector is bound to one frame size, so it is rebuilt only when that size
                // changes.
                if (detector == null || dw != w || dh != h) {
                    detector = FaceDetector(w, h, MAX_FACES)
                    dw = w; dh = h
                }
                // Clear the slots from the previous frame so stale faces cannot leak in.
                found.fill(null)
                val n = detector!!.findFaces(frame, found)
                val faces = found.take(n).filterNotNull()
                // Largest face (biggest eye distance) decides the sample.
                val f = faces.firstOrNull()?.let { first ->
                    faces.drop(1).fold(first) { best, fc ->
                        if (best.eyesDistance() < fc.eyesDistance()) fc else best
                    }
                }
                // With no face found, cx/cy stay 0 and eyes is 0, while faces still reports n.
                val mid = PointF()
                f?.getMidPoint(mid)
                onSample(
                    FaceSample(
                        faces = n,
                        cx = mid.x, cy = mid.y,
                        eyes = f?.eyesDistance() ?: 0f,
                        frameW = w, frameH = h,
                        atMs = now,
                    )
                )
            } finally {
                frame.recycle()
            }
        } catch (_: Throwable) {
            // Best-effort frame — a failed one is skipped.
        } finally {
            image.close() // must close or CameraX stalls
        }
    }
}
