package com.telriRen.gov.np.core

/** English → Hindi UI strings read by [l10n] and [nl] when the app language is "hi"; a missing key shows the English text. */
object L10nHi {
    val table: Map<String, String> = emptyMap()
}
