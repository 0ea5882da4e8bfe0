package com.telriRen.gov.np.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import java.io.ByteArrayOutputStream

/** Strokes drawn on a signature pad (in pad pixels), and their rendering to a PNG. */
class SignaturePadState {
    /** Each stroke is the points of one finger-down-to-up path. */
    val strokes = mutableStateListOf<List<Offset>>()

    /**
     * Draws the strokes black on white into a [bitmapWidth]×[bitmapHeight] bitmap, scaled from
     * [padPixelSize] to fit and centred, and returns it PNG-encoded.
     */
    fun renderPng(bitmapWidth: Int, bitmapHeight: Int, padPixelSize: Size): ByteArray {
        val bmp = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(android.graphics.Color.WHITE)
        val scale = minOf(bitmapWidth / padPixelSize.width, bitmapHeight / padPixelSize.height)
        val dx = (bitmapWidth - padPixelSize.width * scale) / 2f
        val dy = (bitmapHeight - padPixelSize.height * scale) / 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 3f * scale
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        for (stroke in strokes) {
            if (stroke.isEmpty()) continue
            val path = Path()
            stroke.forEachIndexed { i, p ->
                val x = dx + p.x * scale
                val y = dy + p.y * scale
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            // A single tap leaves a dot.
            if (stroke.size == 1) canvas.drawPoint(dx + stroke[0].x * scale, dy + stroke[0].y * scale, paint)
            else canvas.drawPath(path, paint)
        }
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        bmp.recycle()
        return out.toByteArray()
    }
}
