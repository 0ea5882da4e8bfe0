package com.telriRen.gov.np.ui.chat

// 🇳🇵 — regional-indicator N + P. Stored on the wire as the literal flag.
const val NEPAL_FLAG_WIRE = "🇳🇵"

// Variation selector 16 (emoji presentation).
private const val VS16 = "\uFE0F"

// ── Skin tones ────────────────────────────────────────────────────
// People/gesture emoji accept a Fitzpatrick tone modifier (U+1F3FB–U+1F3FF) directly after the
// base emoji, so aliases[] can match every tone of a picked base.
private val TONES = listOf("\uD83C\uDFFB", "\uD83C\uDFFC", "\uD83C\uDFFD", "\uD83C\uDFFE", "\uD83C\uDFFF")

// The base emoji plus all five Fitzpatrick tone-modified variants.
internal fun toned(base: String): Set<String> = setOf(base) + TONES.map { base + it }
