package com.telriRen.gov.np.core

/** English → Hindi UI strings for [nl] and [l10n]; a missing entry falls back to English. */
object L10nHi {
    val table: Map<String, String> = emptyMap()
}
