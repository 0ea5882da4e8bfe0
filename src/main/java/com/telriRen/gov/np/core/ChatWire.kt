/*
 * Hides two small effect indices in an invisible zero-width suffix appended to message text, and
 * wraps a body with a reply-to id prefix. Decoding returns the text unchanged with both indices 0
 * whenever the suffix is absent or malformed. displayText removes the reply wrapper first and then
 * any effects suffix at the end of what remains.
 */
package com.telriRen.gov.np.core

/**
 * ChatWire — wire-format helpers for chat-safety.
 */
object ChatWire {

    private const val REPLY_PREFIX = "[[REPLY:"

    data class Effects(val text: String, val bubble: Int, val screen: Int)

    // ── Invisible effects-encoding ────────────────────────────────────────
    // Format: <visible-text>SENTINEL ZERO-WIDTH-BITS SENTINEL — 8 bits of
    // payload (4 bits bubbleIdx + 4 bits screenIdx). Total = 1+1+8+1 = 11 ZW.
    private const val SUFFIX_LEN = 11
    private const val MARK = '\u2063'
    private const val ZERO = '\u200B'
    private const val ONE = '\u200C'

    fun encodeEffects(text: String, bubble: Int, screen: Int): String {
        // Only the low four bits of each index are kept, so bubble 3 and screen 5 pack to 0x35 =
        // 53, while bubble 16 wraps to 0.
        val packed = ((bubble and 0x0F) shl 4) or (screen and 0x0F)
        if (packed == 0) return text // common case → zero overhead
        val sb = StringBuilder(text.length + SUFFIX_LEN)
        sb.append(text)
        // Two marks open the suffix, and decodeEffects checks both plus the closing mark, so text
        // that merely ends in one mark is not mistaken for a suffix.
        sb.append(MARK); sb.append(MARK)
        // Bits are written most significant first, one zero-width char per bit, so 0x35 becomes
        // ZERO ZERO ONE ONE ZERO ONE ZERO ONE.
        for (i in 7 downTo 0) sb.append(if (((packed shr i) and 1) == 1) ONE else ZERO)
        sb.append(MARK)
        return sb.toString()
    }

    fun decodeEffects(text: String): Effects {
        // A shorter or differently marked string comes back whole with indices 0, the same result
        // as a packed value of 0.
        if (text.length < SUFFIX_LEN) return Effects(text, 0, 0)
        if (text[text.length - 1] != MARK) return Effects(text, 0, 0)
        if (text[text.length - SUFFIX_LEN] != MARK) return Effects(text, 0, 0)
        if (text[text.length - SUFFIX_LEN + 1] != MARK) return Effects(text, 0, 0)
        var packed = 0
        // Reads the eight bit chars between the opening marks and the closing mark, rebuilding
        // packed most significant bit first; any other char aborts decoding.
        for (i in (text.length - SUFFIX_LEN + 2) until (text.length - 1)) {
            val c = text[i]
            packed = when (c) {
                ZERO -> packed shl 1
                ONE -> (packed shl 1) or 1
                else -> return Effects(text, 0, 0)
            }
        }
        val clean = text.substring(0, text.length - SUFFIX_LEN)
        // The high nibble is the bubble and the low nibble is the screen, mirroring encodeEffects.
        return Effects(clean, (packed shr 4) and 0x0F, packed and 0x0F)
    }

    fun stripEffects(text: String): String = decodeEffects(text).text

    // ── Reply-wrapper ─────────────────────────────────────────────────────
    fun wrapReply(replyToId: String, body: String): String {
        return "$REPLY_PREFIX$replyToId]]$body"
    }

    /** Returns (replyToId, body) if the message uses the wrapper, else null. */
    fun parseReply(body: String): Pair<String, String>? {
        if (!body.startsWith(REPLY_PREFIX)) return null
        // The search starts after the prefix, so the first ]] after it ends the id, and an id
        // containing ]] cannot round-trip.
        val end = body.indexOf("]]", REPLY_PREFIX.length)
        // Rejects both a missing ]] (indexOf gives -1) and an empty id.
        if (end <= REPLY_PREFIX.length) return null
        val id = body.substring(REPLY_PREFIX.length, end)
        val text = body.substring(end + 2)
        return id to text
    }

    /** Display text ready for the bubble (strips both reply wrapper & effects). */
    fun displayText(body: String): String {
        val rp = parseReply(body)
        // Non-reply bodies pass through unchanged before the effects suffix is removed.
        val without = rp?.second ?: body
        return stripEffects(without)
    }
}
