/*
 * Draws four named wallpapers onto an Android Canvas at any size by scaling every coordinate from
 * the given width and height. Callers can wrap an id in a Drawable that paints into its bounds, or
 * render it into a new Bitmap. Both routes go through paint, which sends the id to one scene
 * function and uses the studio scene for unknown ids. Each scene fills a gradient background, then
 * layers shapes back to front, mostly terrain paths from ridge, so that later layers cover earlier
 * ones.
 */
package com.telriRen.gov.np.media.backdrop

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.sin

/**
 * BackdropArt — resolution-independent wallpapers drawn with Canvas: layered sky/terrain
 * scenes built from gradients and generated ridge lines.
 */
object BackdropArt {

    /** Ids of the built-in artwork; persisted as backdrop option ids. */
    val ids = listOf("art_dawn", "art_hills", "art_studio", "art_lake")

    /**
     * Any id without a branch here gets the generic label instead of failing.
     */
    fun label(id: String): String = when (id) {
        "art_dawn" -> "Dawn"
        "art_lake" -> "Lake"
        "art_hills" -> "Hills"
        "art_studio" -> "Studio"
        else -> "Backdrop"
    }

    /**
     * A [Drawable] that paints [id] into its own bounds.
     */
    fun drawable(id: String): Drawable = object : Drawable() {
        override fun draw(canvas: Canvas) {
            val bounds = bounds
            canvas.save()
            // Translating to the top-left of the bounds lets paint work in local coordinates from
            // zero to width and height; save and restore keep that shift from affecting later
            // drawing on the same canvas.
            canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
            paint(id, canvas, bounds.width().toFloat(), bounds.height().toFloat())
            canvas.restore()
        }
        // Alpha and colour filters are ignored, so the drawable always paints its own colours at
        // full strength, which matches the OPAQUE value reported below.
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Suppress("DEPRECATION")
        override fun getOpacity(): Int = android.graphics.PixelFormat.OPAQUE
    }

    /** Render [id] into a fixed-size [Bitmap] (at least 2×2). */
    fun bitmap(id: String, w: Int, h: Int): Bitmap {
        // Sizes below 2 are raised to 2, so a zero or negative request still gives a valid bitmap;
        // for example, bitmap(id, 0, 500) is 2×500.
        val bmp = Bitmap.createBitmap(w.coerceAtLeast(2), h.coerceAtLeast(2), Bitmap.Config.ARGB_8888)
        paint(id, Canvas(bmp), bmp.width.toFloat(), bmp.height.toFloat())
        return bmp
    }

    fun paint(id: String, c: Canvas, w: Float, h: Float) {
        when (id) {
            "art_dawn" -> dawn(c, w, h)
            "art_hills" -> hills(c, w, h)
            "art_studio" -> studio(c, w, h)
            "art_lake" -> lake(c, w, h)
            else -> studio(c, w, h)
        }
    }

    private fun fill(c: Canvas, w: Float, h: Float, shader: Shader) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }
        // Covers the whole area from 0 to w and 0 to h with one shader paint; every scene starts
        // with this call.
        c.drawRect(0f, 0f, w, h, p)
    }

    // Filled terrain silhouette: a sum of three sines around [base], closed down to [h].
    private fun ridge(w: Float, h: Float, base: Float, amp: Float, phase: Float, freq: Float): Path {
        // The path starts at the bottom-left corner, so closing it after the crest points and the
        // bottom-right corner gives a solid shape down to h.
        val path = Path().apply { moveTo(0f, h) }
        // 48 steps give 49 points spaced evenly from x = 0 to x = w, and t runs from 0 to freq, so
        // freq sets how many base waves fit across the width.
        val steps = 48
        for (i in 0..steps) {
            val x = w * i / steps
            val t = i.toFloat() / steps * freq
            // 6.2832 is about 2π, and the weights 0.55, 0.30 and 0.15 add up to 1, so y stays
            // within base ± amp; for example, amp = 0.05h keeps the crest within 5% of the height
            // from base.
            var y = base - amp * (0.55f * sin((6.2832f * (t + phase)))
                + 0.30f * sin((6.2832f * (2.3f * t + 1.7f * phase)))
                + 0.15f * sin((6.2832f * (5.1f * t + phase))))
            path.lineTo(x, y)
        }
        path.lineTo(w, h); path.close()
        return path
    }

    // 1 · Dawn — sunrise sky, soft sun disc, layered valley.
    private fun dawn(c: Canvas, w: Float, h: Float) {
        fill(c, w, h, LinearGradient(0f, 0f, 0f, h,
            intArrayOf(0xFF2E2A5A.toInt(), 0xFF8C4F7E.toInt(), 0xFFE58F6F.toInt(), 0xFFF6CFA0.toInt()),
            floatArrayOf(0f, 0.38f, 0.72f, 1f), Shader.TileMode.CLAMP))
        // Sun (with halo).
        val sx = w * 0.68f; val sy = h * 0.62f; val sr = minOf(w, h) * 0.22f
        // The halo fades to full transparency at 2.2 times the sun radius and is drawn before the
        // solid disc, so the disc sits on top of it.
        c.drawCircle(sx, sy, sr * 2.2f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(sx, sy, sr * 2.2f, 0x66FFE3B0, 0x00FFE3B0, Shader.TileMode.CLAMP)
        })
        c.drawCircle(sx, sy, sr, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFE6BC.toInt() })
        // Terrain layers (far → near).
        c.drawPath(ridge(w, h, h * 0.80f, h * 0.050f, 0.10f, 1.3f), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF6B3F66.toInt() })
        // The nearer ridge has a lower base (90% of h), a darker colour and a later draw, so it
        // overlaps the far ridge.
        c.drawPath(ridge(w, h, h * 0.90f, h * 0.035f, 0.60f, 1.8f), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF472C4F.toInt() })
    }

    // 2 · Hills — pale sky, distant peaks and layered green hills.
    private fun hills(c: Canvas, w: Float, h: Float) {
        fill(c, w, h, LinearGradient(0f, 0f, 0f, h,
            intArrayOf(0xFFCFE8F2.toInt(), 0xFFEAF4EC.toInt()), null, Shader.TileMode.CLAMP))
        // Distant peaks.
        val far = Path().apply {
            // The fixed peak outline uses fractions of the width and height and is closed along
            // the bottom edge.
            moveTo(0f, h * 0.55f)
            lineTo(w * 0.18f, h * 0.36f); lineTo(w * 0.30f, h * 0.46f); lineTo(w * 0.47f, h * 0.28f)
            lineTo(w * 0.62f, h * 0.44f); lineTo(w * 0.78f, h * 0.33f); lineTo(w, h * 0.50f)
            lineTo(w, h); lineTo(0f, h); close()
        }
        c.drawPath(far, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF7FAFC.toInt() })
        // The ridge bases at 60%, 72% and 85% of h, drawn in order from light to dark, cover each
        // other from the bottom up.
        c.drawPath(ridge(w, h, h * 0.60f, h * 0.05f, 0.20f, 1.1f), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF9CC9A8.toInt() })
        c.drawPath(ridge(w, h, h * 0.72f, h * 0.05f, 0.55f, 1.5f), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF5E9E78.toInt() })
        c.drawPath(ridge(w, h, h * 0.85f, h * 0.04f, 0.90f, 2.1f), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2F6B4F.toInt() })
    }

    // 3 · Studio — softbox gradient + floor shading (also the default look).
    private fun studio(c: Canvas, w: Float, h: Float) {
        fill(c, w, h, LinearGradient(0f, 0f, 0f, h,
            intArrayOf(0xFF3A4048.toInt(), 0xFF252A31.toInt()), null, Shader.TileMode.CLAMP))
        // A soft light panel up high.
        val pr = maxOf(w, h) * 0.7f
        // The radius is 70% of the longer side, so the glow reaches past the frame and fades out
        // at its rim.
        c.drawCircle(w * 0.5f, h * 0.38f, pr, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(w * 0.5f, h * 0.38f, pr, 0x55B8C4D0, 0x00B8C4D0, Shader.TileMode.CLAMP)
        })
        // Floor sheen.
        c.drawRect(0f, h * 0.82f, w, h, Paint().apply {
            // The bottom 18% shades from clear to translucent black toward the lower edge.
            shader = LinearGradient(0f, h * 0.82f, 0f, h, 0x00000000, 0x55000000, Shader.TileMode.CLAMP)
        })
    }

    // 4 · Lake — sky, far shore and rippled water.
    private fun lake(c: Canvas, w: Float, h: Float) {
        val wline = h * 0.55f
        // The sky gradient ends at the waterline, and CLAMP repeats its last colour below it, but
        // the water rectangle drawn next covers that area.
        fill(c, w, h, LinearGradient(0f, 0f, 0f, wline,
            intArrayOf(0xFF1F4E79.toInt(), 0xFF7FB3D5.toInt()), null, Shader.TileMode.CLAMP))
        // Passing wline as the ridge's h closes the shore at the waterline instead of the canvas
        // bottom.
        c.drawPath(ridge(w, wline, wline - h * 0.030f, h * 0.09f, 0.30f, 1.2f), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2C4A63.toInt() })
        // Water.
        c.drawRect(0f, wline, w, h, Paint().apply {
            shader = LinearGradient(0f, wline, 0f, h, 0xFF3E7AA6.toInt(), 0xFF173651.toInt(), Shader.TileMode.CLAMP)
        })
        // Ripples.
        val rp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33FFFFFF; strokeWidth = maxOf(1f, h * 0.004f) }
        // Ripples start 4% of h below the waterline and repeat every 5% until the bottom.
        var y = wline + h * 0.04f; var row = 0
        // The left inset cycles through 10%, 18% and 26% of w, and each line ends 1.3 insets from
        // the right edge; for example, row 1 runs from 0.18w to 0.766w.
        while (y < h) { val off = w * (0.10f + (row % 3) * 0.08f); c.drawLine(off, y, w - off * 1.3f, y, rp); y += h * 0.05f; row++ }
    }
}
