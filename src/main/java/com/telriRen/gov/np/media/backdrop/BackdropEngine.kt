package com.telriRen.gov.np.media.backdrop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.SystemClock
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.Segmenter
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Camera-path portrait segmentation + compositing. [process] replaces the
 * camera frame's I420 planes in place with the composited frame.
 *
 * Pipeline per frame: one YUV->RGB conversion (scaled to a ~256px long side;
 * both the segmenter input and the returned alpha are that small), ML Kit
 * selfie segmentation on a background thread, a temporal blend of the returned
 * mask, then a per-pixel composite with the Y plane at full resolution and U/V
 * at half resolution like the source. The background is either a blurred copy
 * of the live frame or an image backdrop.
 *
 * A missing or stale mask leaves the frame untouched; if compositing stays too
 * slow, Backdrop auto-disables (see [frameDone]).
 */
class BackdropEngine(ctx: Context) {
    private val appCtx = ctx.applicationContext

    private val segmenter: Segmenter = Segmentation.getClient(
        SelfieSegmenterOptions.Builder()
            .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
            .build()
    )
    @Volatile private var closed = false
    private val inFlight = AtomicBoolean(false)

    private val worker: ExecutorService
        get() = sharedWorker

    // --- Mask stream (segmentation thread -> render thread) ---------------
    // [alpha] holds 0..255 alpha in the frame's orientation; [frameW], [frameH]
    // and [rotation] record the frame it was computed for. A mismatch with the
    // current frame makes [process] skip the mask.
    private class Mask(val alpha: I420, val frameW: Int, val frameH: Int, val rotation: Int)
    @Volatile private var latestMask: Mask? = null
    private var lastSegAt = 0L

    // --- Render-thread scratch (allocated once, reused) --------------------
    private var segPixels = IntArray(0)
    private var tmpRow = IntArray(0)
    private var blurSmall: I420? = null
    private var bgFull: I420? = null
    private var alphaFull: I420? = null
    private var usedMask: Mask? = null

    // --- Background cache: image backdrops + their decoded art ------------
    private var imageKey: String? = null
    private var imageBg: I420? = null

    // --- Performance watchdog ----------------------------------------------
    private var lastOption: Backdrop.Option? = null
    private var activeSince = 0L
    private var windowStart = 0L
    private var windowMs = 0.0
    private var windowFrames = 0
    private var slowWindows = 0

    /**
     * Composites [frame]'s planes in place. Returns true when a frame was
     * adjusted.
     */
    fun process(frame: I420, rotation: Int, scaler: I420Scaler): Boolean {
        val opt = Backdrop.current.value
        // While off or closed the watchdog stays idle with activeSince at 0.
        if (opt.kind == Backdrop.Kind.Off || closed) {
            lastOption = opt
            activeSince = 0
            return false
        }
        val now = SystemClock.elapsedRealtime()
        // Any option change restarts the warm-up and slow-window count.
        if (opt != lastOption) { // option changed -> fresh watchdog window
            lastOption = opt
            activeSince = now
            windowStart = now
            windowMs = 0.0
            windowFrames = 0
            slowWindows = 0
        }

        maybeSegment(frame, rotation)

        // No mask yet leaves the frame unchanged.
        val mask = latestMask ?: return false
        if (mask.frameW != frame.w || mask.frameH != frame.h || mask.rotation != rotation) {
            // Camera orientation changed under us: the stored mask belongs to
            // the old surface dimensions. Skip until segmentation catches up.
            return false
        }

        var af = alphaFull
        if (af == null || af.w != frame.w || af.h != frame.h) {
            af = I420(frame.w, frame.h)
            alphaFull = af
            // A fresh buffer holds no scaled alpha yet, forcing the rescale below.
            usedMask = null
        }
        // Reference comparison: each onMask publishes a new Mask, so a different object means new
        // alpha.
        if (usedMask !== mask) { // scale the mask up only when it changed
            scaler.scale(mask.alpha, af)
            usedMask = mask
        }

        // If an image backdrop can't be built, strong blur is used instead.
        val bg = when (opt.kind) {
            Backdrop.Kind.BlurLight -> blurred(frame, strong = false, scaler)
            Backdrop.Kind.BlurStrong -> blurred(frame, strong = true, scaler)
            else -> image(opt, frame.w, frame.h, rotation) ?: blurred(frame, strong = true, scaler)
        }
        composite(frame, bg, af)
        return true
    }

    /**
     * Watchdog accounting + auto-disable. Call after each frame with the
     * [SystemClock.elapsedRealtime] stamp taken when the frame's work started.
     * If the average frame time exceeds [SLOW_MS] for 3 consecutive one-second
     * windows (after a 2.5 s warm-up), Backdrop is turned off.
     */
    fun frameDone(t0: Long) {
        val now = SystemClock.elapsedRealtime()
        windowMs += (now - t0).toDouble()
        val total = windowMs
        windowFrames += 1
        val frames = windowFrames
        // Accumulates until a window spans 1000 ms, then averages and resets. For example, 30
        // frames totalling 1500 ms average 50 ms, above SLOW_MS.
        if (now - windowStart < 1000) return
        val avg = total / frames.coerceAtLeast(1)
        windowStart = now
        windowMs = 0.0
        windowFrames = 0
        // Windows ending within 2.5 s of activeSince don't count toward slowWindows.
        if (now - activeSince <= 2500) return // warm-up grace
        slowWindows = if (avg > SLOW_MS) slowWindows + 1 else 0
        if (slowWindows >= 3) {
            Log.w(TAG, "backdrop too slow (avg ${"%.1f".format(avg)} ms); turning off")
            Backdrop.autoOff("Backdrop turned off: this phone couldn't keep the video smooth with it on.")
            // Counting restarts from zero after an auto-off.
            slowWindows = 0
        }
    }

    // --- Segmentation ------------------------------------------------------

    private fun maybeSegment(frame: I420, rotation: Int) {
        val now = SystemClock.elapsedRealtime()
        // At most one segmentation every 45 ms, and never two in flight.
        if (now - lastSegAt < 45L || !inFlight.compareAndSet(false, true)) return
        lastSegAt = now

        // Normalizes any multiple of 90, negatives included, into 0..359; -90 becomes 270.
        val rot = ((rotation % 360) + 360) % 360
        val upW = if (rot == 90 || rot == 270) frame.h else frame.w
        val upH = if (rot == 90 || rot == 270) frame.w else frame.h
        val scale = SEG_LONG.toFloat() / maxOf(upW, upH)
        // For example, 640x480 at rotation 90 is 480x640 upright; scale 0.4 gives 192x256.
        // Clearing bit 0 keeps both sides even.
        val sw = (upW * scale).toInt().coerceAtLeast(16) and 1.inv() // even
        val sh = (upH * scale).toInt().coerceAtLeast(16) and 1.inv()

        // Upright nearest-neighbor YUV -> RGB at segmentation size only.
        if (segPixels.size != sw * sh) segPixels = IntArray(sw * sh)
        val px = segPixels
        val srcW = frame.w
        val srcH = frame.h
        for (y in 0 until sh) {
            val uy = y * upH / sh
            for (x in 0 until sw) {
                val ux = x * upW / sw
                val fx: Int
                val fy: Int
                when (rot) {
                    // Maps upright sample (ux, uy) back to the stored frame pixel for this
                    // rotation.
                    90 -> { fx = uy; fy = srcH - 1 - ux }
                    180 -> { fx = srcW - 1 - ux; fy = srcH - 1 - uy }
                    270 -> { fx = srcW - 1 - uy; fy = ux }
                    else -> { fx = ux; fy = uy }
                }
                val yy = (frame.y[fy * srcW + fx].toInt() and 0xFF) - 16
                val ci = (fy shr 1) * frame.cw + (fx shr 1)
                val uu = (frame.u[ci].toInt() and 0xFF) - 128
                val vv = (frame.v[ci].toInt() and 0xFF) - 128
                // BT.601 limited-range conversion in 8-bit fixed point; Y=235 with U=V=128 gives
                // r=g=b=255.
                val r = (298 * yy + 409 * vv + 128) shr 8
                val g = (298 * yy - 100 * uu - 208 * vv + 128) shr 8
                val b = (298 * yy + 516 * uu + 128) shr 8
                px[y * sw + x] = (0xFF shl 24) or
                    (clamp(r) shl 16) or (clamp(g) shl 8) or clamp(b)
            }
        }

        val bmp = Bitmap.createBitmap(px, sw, sh, Bitmap.Config.ARGB_8888)
        try {
            // Rotation 0 because the pixels were already turned upright above.
            segmenter.process(InputImage.fromBitmap(bmp, 0))
                .addOnSuccessListener(worker) { mask ->
                    if (!closed) runCatching { onMask(mask.buffer, mask.width, mask.height, srcW, srcH, rot) }
                    // Cleared only after onMask so the next frame may submit; runCatching keeps a
                    // throwing onMask from leaving inFlight set.
                    inFlight.set(false)
                }
                .addOnFailureListener(worker) { inFlight.set(false) }
        } catch (t: Throwable) {
            inFlight.set(false) // never let a thrown submit wedge the engine
        }
    }

    private fun onMask(
        buf: ByteBuffer,
        mw: Int,
        mh: Int,
        frameW: Int,
        frameH: Int,
        rot: Int,
    ) {
        // Reads mw*mh floats in native byte order.
        buf.order(ByteOrder.nativeOrder())
        val fb = buf.asFloatBuffer()
        val n = mw * mh
        // Temporal blend of consecutive masks (EMA) against flicker. Only blend
        // when the stored mask has the same surface size AND rotation — a
        // mismatch would otherwise smear two orientations together.
        val prev = ema
        val prevMask = latestMask
        val blend = prev != null && prev.size == n && prevMask != null &&
            prevMask.frameW == frameW && prevMask.frameH == frameH && prevMask.rotation == rot
        var cur = prev
        if (cur == null || cur.size != n) { cur = FloatArray(n); ema = cur }
        for (i in 0 until n) {
            val v = fb.get(i)
            // Weights the new mask 0.65 and the running blend 0.35.
            cur[i] = if (blend) cur[i] * 0.35f + v * 0.65f else v
        }
        // Map the mask back to the frame's orientation (still mask-sized) and publish.
        val uw = if (rot == 90 || rot == 270) mh else mw
        val uh = if (rot == 90 || rot == 270) mw else mh
        // Only the Y plane is filled; it carries alpha at mask size.
        val alpha = I420(uw, uh)
        for (y in 0 until uh) for (x in 0 until uw) {
            val mx: Int
            val my: Int
            when (rot) {
                90 -> { mx = uh - 1 - y; my = x }
                180 -> { mx = uw - 1 - x; my = uh - 1 - y }
                270 -> { mx = y; my = uw - 1 - x }
                else -> { mx = x; my = y }
            }
            // ML Kit emits a per-pixel person confidence; map it with a soft
            // smoothstep that cuts the uncertain background floor.
            val t = ((cur[my * mw + mx] - 0.30f) / 0.45f).coerceIn(0f, 1f)
            val a = t * t * (3f - 2f * t)
            alpha.y[y * uw + x] = (a * 255f + 0.5f).toInt().toByte()
        }
        // Published only after alpha is fully written; the volatile write makes it visible to the
        // render thread.
        latestMask = Mask(alpha, frameW, frameH, rot)
    }

    private var ema: FloatArray? = null

    // --- Background paths ---------------------------------------------------

    /**
     * The live frame, box-blurred at 1/6 (light) or 1/10 (strong) resolution
     * and scaled back up to the frame size.
     */
    private fun blurred(frame: I420, strong: Boolean, scaler: I420Scaler): I420 {
        // For 640x480, strong blurs at 64x48 and light at 106x80; sides stay at least 8 and even.
        val div = if (strong) 10 else 6
        val bw = (frame.w / div).coerceAtLeast(8) and 1.inv()
        val bh = (frame.h / div).coerceAtLeast(8) and 1.inv()
        var small = blurSmall
        if (small == null || small.w != bw || small.h != bh) {
            small = I420(bw, bh)
            blurSmall = small
        }
        scaler.scale(frame, small)
        val radius = if (strong) 2 else 1
        // Repeated box passes approach a Gaussian; strong runs radius 2 three times, light runs
        // radius 1 twice.
        repeat(if (strong) 3 else 2) {
            boxBlur(small.y, bw, bh, radius)
            boxBlur(small.u, small.cw, small.ch, radius)
            boxBlur(small.v, small.cw, small.ch, radius)
        }
        var full = bgFull
        if (full == null || full.w != frame.w || full.h != frame.h) {
            full = I420(frame.w, frame.h)
            bgFull = full
        }
        scaler.scale(small, full)
        return full
    }

    private fun boxBlur(p: ByteArray, w: Int, h: Int, r: Int) {
        // One scratch array serves both passes, so it is sized to the longer side.
        if (tmpRow.size < maxOf(w, h)) tmpRow = IntArray(maxOf(w, h))
        val diam = 2 * r + 1
        // Horizontal pass.
        for (y in 0 until h) {
            val o = y * w
            for (x in 0 until w) tmpRow[x] = p[o + x].toInt() and 255
            var sum = 0
            // Edge taps clamp to the border pixel, so borders count as if replicated.
            for (i in -r..r) sum += tmpRow[i.coerceIn(0, w - 1)]
            for (x in 0 until w) {
                p[o + x] = (sum / diam).toByte()
                // Slides the window by adding the pixel entering at x+r+1 and dropping the one
                // leaving at x-r, so the sum always covers diam taps.
                sum += tmpRow[(x + r + 1).coerceAtMost(w - 1)] - tmpRow[(x - r).coerceAtLeast(0)]
            }
        }
        // Vertical pass.
        for (x in 0 until w) {
            for (y in 0 until h) tmpRow[y] = p[y * w + x].toInt() and 255
            var sum = 0
            for (i in -r..r) sum += tmpRow[i.coerceIn(0, h - 1)]
            for (y in 0 until h) {
                p[y * w + x] = (sum / diam).toByte()
                sum += tmpRow[(y + r + 1).coerceAtMost(h - 1)] - tmpRow[(y - r).coerceAtLeast(0)]
            }
        }
    }

    /** Image backdrop (built-in art or the user's own), rotated to the frame's
     * orientation and center-cropped to cover it; converted to I420 once per key. */
    private fun image(opt: Backdrop.Option, w: Int, h: Int, rotation: Int): I420? {
        val rot = ((rotation % 360) + 360) % 360
        // customRev in the key rebuilds the cache when the custom image changes; other kinds use
        // 0.
        val key = "${opt.id}|$w|$h|$rot|${if (opt.kind == Backdrop.Kind.Custom) Backdrop.customRev else 0}"
        if (key == imageKey) return imageBg
        // Render the art upright, then rotate it into the frame's orientation
        // in the pixel mapping below.
        val bw = if (rot == 90 || rot == 270) h else w
        val bh = if (rot == 90 || rot == 270) w else h
        val artBmp = when (opt.kind) {
            Backdrop.Kind.Image -> BackdropArt.bitmap(opt.id, bw, bh)
            Backdrop.Kind.Custom -> {
                val f = Backdrop.customFile(appCtx)
                val src = if (f.exists()) BitmapFactory.decodeFile(f.absolutePath) else null
                if (src != null) centerCrop(src, bw, bh) else {
                    // A custom file that can't be decoded: cache the miss.
                    imageKey = key
                    imageBg = null
                    return null
                }
            }
            else -> return null
        }
        val out = I420(w, h)
        val argb = IntArray(bw * bh)
        artBmp.getPixels(argb, 0, bw, 0, 0, bw, bh)
        for (y in 0 until h) for (x in 0 until w) {
            // Camera pixel (x, y) samples backdrop (bx, by).
            val bx: Int
            val by: Int
            when (rot) {
                // Same mapping as the mask, so upright art lines up with the rotated frame.
                90 -> { bx = h - 1 - y; by = x }
                180 -> { bx = w - 1 - x; by = h - 1 - y }
                270 -> { bx = y; by = w - 1 - x }
                else -> { bx = x; by = y }
            }
            val c = argb[by * bw + bx]
            val r = (c shr 16) and 0xFF
            val gcol = (c shr 8) and 0xFF
            val bcol = c and 0xFF
            // BT.601 limited range; white gives Y=235 and U=V=128.
            out.y[y * w + x] = (((66 * r + 129 * gcol + 25 * bcol + 128) shr 8) + 16).toByte()
            // One chroma sample per 2x2 block, taken from its top-left pixel.
            if ((x and 1) == 0 && (y and 1) == 0) {
                val ci = (y shr 1) * out.cw + (x shr 1)
                out.u[ci] = (((-38 * r - 74 * gcol + 112 * bcol + 128) shr 8) + 128).toByte()
                out.v[ci] = (((112 * r - 94 * gcol - 18 * bcol + 128) shr 8) + 128).toByte()
            }
        }
        imageKey = key
        imageBg = out
        return out
    }

    /** Scales [src] to cover w x h, cropping the overflow evenly. */
    private fun centerCrop(src: Bitmap, w: Int, h: Int): Bitmap {
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The larger ratio covers both sides: 1000x1000 into 480x640 scales by 0.64 to 640x640,
        // cropping 80 px on each side.
        val scale = maxOf(w.toFloat() / src.width, h.toFloat() / src.height)
        val m = Matrix().apply {
            postScale(scale, scale)
            postTranslate((w - src.width * scale) / 2f, (h - src.height * scale) / 2f)
        }
        Canvas(out).drawBitmap(src, m, Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }

    // --- Composite ------------------------------------------------------------

    /** out = fg*a + bg*(1-a) per pixel. Y uses the alpha of each pixel; U/V use
     * the alpha at each chroma sample's top-left luma pixel. */
    private fun composite(fg: I420, bg: I420, a: I420) {
        val n = fg.w * fg.h
        val fy = fg.y; val by = bg.y; val ay = a.y
        for (i in 0 until n) {
            val al = ay[i].toInt() and 255
            if (al == 255) continue
            if (al == 0) {
                fy[i] = by[i]
                continue
            }
            val inv = 255 - al
            val s = (fy[i].toInt() and 255) * al + (by[i].toInt() and 255) * inv
            // Divides by 255 without a division: (s + 1 + (s >> 8)) >> 8. With al=255 and fg=255,
            // s=65025 gives 255; with al=128, fg=200 and bg=0, s=25600 gives 100.
            fy[i] = ((s + 1 + (s shr 8)) shr 8).toByte()
        }
        val cw = fg.cw
        val ch = fg.ch
        val w = fg.w
        val fu = fg.u; val fv = fg.v; val bu = bg.u; val bv = bg.v
        for (cy in 0 until ch) {
            val ya = minOf(cy * 2, fg.h - 1) * w
            val ci = cy * cw
            for (cx in 0 until cw) {
                // Chroma takes the alpha of the top-left luma pixel of its 2x2 block; minOf keeps
                // that index inside the row and the plane.
                val al = ay[ya + minOf(cx * 2, w - 1)].toInt() and 255
                if (al == 255) continue
                val i = ci + cx
                if (al == 0) {
                    fu[i] = bu[i]
                    fv[i] = bv[i]
                    continue
                }
                val inv = 255 - al
                val su = (fu[i].toInt() and 255) * al + (bu[i].toInt() and 255) * inv
                val sv = (fv[i].toInt() and 255) * al + (bv[i].toInt() and 255) * inv
                fu[i] = ((su + 1 + (su shr 8)) shr 8).toByte()
                fv[i] = ((sv + 1 + (sv shr 8)) shr 8).toByte()
            }
        }
    }

    fun close() {
        closed = true
        // Setting closed stops process and onMask publishing; runCatching ignores errors from
        // close.
        runCatching { segmenter.close() }
    }

    companion object {
        private const val TAG = "Backdrop"
        private const val SEG_LONG = 256        // detector input long side, px
        const val MAX_LONG = 960
        private const val SLOW_MS = 42.0        // avg frame budget (~24 fps)

        /**
         * One daemon thread shared by all engines runs mask callbacks in order and does not keep
         * the process alive.
         */
        private val sharedWorker: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "BackdropSeg").apply { isDaemon = true }
        }

        private fun clamp(v: Int): Int = when {
            v < 0 -> 0
            v > 255 -> 255
            else -> v
        }
    }
}
