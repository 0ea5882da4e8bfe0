package com.telriRen.gov.np.ui.screens.jhalak

import android.util.Rational
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Picture-in-picture state shared between the Jhalak screens and the host
 * activity.
 */
object JhalakPip {
    /** Whether the current screen may enter PiP. */
    var eligible by mutableStateOf(false)
    /** Aspect ratio to request for the PiP window. */
    var aspect: Rational = Rational(16, 9)
    /** True while inside the PiP window. */
    var inPip by mutableStateOf(false)
    /** What the host calls to close the screen shown in the PiP window; null when nothing is set. */
    var close: (() -> Unit)? = null

    /**
     * Aspect ratio for a video of [w] x [h], clamped to [1/2.39, 2.39];
     * 16:9 when a size is missing or not positive.
     */
    fun aspectFor(w: Int?, h: Int?): Rational {
        // Checked before dividing, so a zero height never reaches the division.
        if (w == null || h == null || w <= 0 || h <= 0) return Rational(16, 9)
        // For example, 1920x1080 gives 1.78, inside the range, so the result is Rational(1920,
        // 1080).
        val r = w.toDouble() / h
        return when {
            // Android rejects PiP ratios wider than 2.39:1 or taller than 1:2.39, so 3000x1000
            // (3.0) becomes 239/100.
            r > 2.39 -> Rational(239, 100)
            r < (1.0 / 2.39) -> Rational(100, 239)
            else -> Rational(w, h)
        }
    }
}
