/*
 * Supplies the helpers Chats.merged uses to build chat rows: the seed list, initials, rotating
 * avatar keys and short relative timestamps. gradientFor turns those avatar keys into a two-colour
 * pair, so keys from paletteAt, the seed and "bot" should each have a case there.
 */
@file:JvmName("ChatsKt")

package com.telriRen.gov.np.core

internal val seed = listOf(
    Seed("singha","Shinga AI",  "· Sovereign assistant", null, "✦","ai",  "soon","On-prem inference — coming with Phase 1", false, false, 0, true, true, "singha"),
)

/**
 * Takes the first character of at most two space-separated words, so "Ram Bahadur Thapa" gives
 * "RB"; a blank name gives an empty string because empty pieces are dropped.
 */
internal fun initialsOf(name: String): String =
    name.split(" ").take(2).mapNotNull { it.firstOrNull()?.toString() }.joinToString("").uppercase()

/**
 * Wraps the index over ten keys, so index 12 reuses "ht".
 */
internal fun paletteAt(idx: Int): String {
    val palette = listOf("ss", "cs", "ht", "ak", "rg", "kp", "sn", "dr", "it", "bagmati")
    return palette[idx % palette.size]
}

/**
 * Integer division floors each bucket: 90 minutes shows "1h", 47 hours "1d". A week or more shows
 * month and day in the default locale, and a future time shows "now".
 */
internal fun relativeTime(ms: Long): String {
    val delta = System.currentTimeMillis() - ms
    return when {
        delta < 60_000 -> "now"
        delta < 3_600_000 -> "${delta / 60_000}m"
        delta < 86_400_000 -> "${delta / 3_600_000}h"
        delta < 604_800_000 -> "${delta / 86_400_000}d"
        else -> java.text.SimpleDateFormat("MMM d", java.util.Locale.getDefault()).format(java.util.Date(ms))
    }
}

/**
 * Unknown keys reuse the "ss" pair.
 */
fun gradientFor(key: String): List<androidx.compose.ui.graphics.Color> = when (key) {
    "ss" -> listOf(androidx.compose.ui.graphics.Color(0xFFC26A6A), androidx.compose.ui.graphics.Color(0xFF7A1F1F))
    "cs" -> listOf(androidx.compose.ui.graphics.Color(0xFF4F8FCB), androidx.compose.ui.graphics.Color(0xFF1F4A7A))
    "ht" -> listOf(androidx.compose.ui.graphics.Color(0xFF6FAE82), androidx.compose.ui.graphics.Color(0xFF2D6A47))
    "ak" -> listOf(androidx.compose.ui.graphics.Color(0xFFC28A4F), androidx.compose.ui.graphics.Color(0xFF7A4B1F))
    "rg" -> listOf(androidx.compose.ui.graphics.Color(0xFFC25F4F), androidx.compose.ui.graphics.Color(0xFF6E1F12))
    "kp" -> listOf(androidx.compose.ui.graphics.Color(0xFF4FBFB7), androidx.compose.ui.graphics.Color(0xFF1F6260))
    "sn" -> listOf(androidx.compose.ui.graphics.Color(0xFFBF4F8F), androidx.compose.ui.graphics.Color(0xFF6B194F))
    "dr" -> listOf(androidx.compose.ui.graphics.Color(0xFF5F8FC2), androidx.compose.ui.graphics.Color(0xFF1F3F6E))
    "it" -> listOf(androidx.compose.ui.graphics.Color(0xFF8A6BBF), androidx.compose.ui.graphics.Color(0xFF3F2B6B))
    "bagmati" -> listOf(androidx.compose.ui.graphics.Color(0xFFBF8B4F), androidx.compose.ui.graphics.Color(0xFF6B4419))
    "ai" -> listOf(androidx.compose.ui.graphics.Color(0xFF2A2540), androidx.compose.ui.graphics.Color(0xFF2A2540))
    "bot" -> listOf(androidx.compose.ui.graphics.Color(0xFF8A8782), androidx.compose.ui.graphics.Color(0xFF4A4845))
    else -> listOf(androidx.compose.ui.graphics.Color(0xFFC26A6A), androidx.compose.ui.graphics.Color(0xFF7A1F1F))
}
