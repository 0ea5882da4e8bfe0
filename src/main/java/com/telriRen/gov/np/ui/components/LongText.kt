package com.telriRen.gov.np.ui.components

import java.util.Locale

/** Message display collapse thresholds and send size caps. */
object LongText {
    const val COLLAPSED_CHARS = 1_500
    const val COLLAPSED_LINES = 12
    const val MAX_SEND_CHARS = 8_000
    const val EXPANDED_CHARS = 20_000
    const val TOO_LONG_MESSAGE = "This message is too long. Send it as a file instead."

    /** Cap [s] to [max] chars, never splitting a surrogate pair. */
    fun cap(s: String, max: Int): String {
        // A string that already fits is returned unchanged.
        if (s.length <= max) return s
        var end = max
        // A high surrogate at the cut would be left unpaired, so it is dropped and the result can
        // be max-1 chars.
        if (end > 0 && Character.isHighSurrogate(s[end - 1])) end -= 1
        // A negative max makes substring throw.
        return s.substring(0, end)
    }

    /** Locale-grouped count, e.g. "12,000". */
    fun formatCount(n: Int): String = String.format(Locale.getDefault(), "%,d", n)
}
