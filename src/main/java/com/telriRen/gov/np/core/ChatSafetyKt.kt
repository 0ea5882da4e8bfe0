@file:JvmName("ChatSafetyKt")

package com.telriRen.gov.np.core

fun nl(en: String, ne: String, hi: String? = null): String = when (AppLanguage.lang) {
    "ne" -> ne.ifEmpty { en }
    "hi" -> hi?.takeIf { it.isNotEmpty() } ?: L10nHi.table[en] ?: en
    else -> en
}

/** Key-based UI string: returns Hindi from L10nHi.table when lang == "hi", else returns English as-is. */
fun l10n(en: String): String = if (AppLanguage.lang == "hi") L10nHi.table[en] ?: en else en

/** [l10n] called on the English text itself. */
@JvmName("l10nSelf")
fun String.l10n(): String = l10n(this)

/** Inline-translation helper for exact hardcoded strings: returns [hi] when lang == "hi", else [en]. */
fun l10n(en: String, hi: String): String = if (AppLanguage.lang == "hi") hi else en
