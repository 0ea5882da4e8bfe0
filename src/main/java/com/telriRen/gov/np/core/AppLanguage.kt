package com.telriRen.gov.np.core

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * User-selected language, cached in SharedPreferences.
 *  • `pref`  — the explicit choice: "en" | "ne" | "hi" | "system" (default English).
 *  • `lang`  — the EFFECTIVE "en" | "ne" | "hi"; "system" resolves to the device
 *              locale.
 */
object AppLanguage {
    private const val PREFS = "diginpl"
    private const val KEY = "app.lang"
    // MutableState so composables reading these recompose the instant the
    // language changes. `pref` stores what the user chose; `lang` is the
    // EFFECTIVE code (a "system" pref resolves to the device locale).
    var pref: String by mutableStateOf("en"); private set
    var lang: String by mutableStateOf("en"); private set
    val code: String get() = lang
    val isNepali: Boolean get() = lang == "ne"
    val isHindi: Boolean get() = lang == "hi"

    fun deviceLang(): String {
        val sys = try {
            val list = Resources.getSystem().configuration.locales
            (if (list.isEmpty) Locale.getDefault() else list[0]).language
        } catch (_: Throwable) { Locale.getDefault().language }
        return when {
            // Matching is by prefix, and anything other than Hindi or Nepali maps to "en".
            sys.startsWith("hi") -> "hi"
            sys.startsWith("ne") -> "ne"
            else -> "en"
        }
    }

    /**
     * Null or unknown stored values fall back to "en".
     */
    private fun normalize(v: String?): String = when (v) { "en", "hi", "ne", "system" -> v; else -> "en" }
    private fun resolve(p: String): String = if (p == "system") deviceLang() else p
    private var loaded = false

    /** When [lang] was last set (local ms). */
    var setMs: Long = 0; private set
    private const val STICKY = "app_lang"

    fun load(ctx: Context) {
        // Later calls skip the stores and only re-resolve "system", so a device locale change is
        // picked up.
        if (loaded) {
            if (pref == "system") lang = resolve(pref)
            return
        }
        loaded = true
        // The sticky store wins; fall back to the main prefs file.
        val sticky = ctx.applicationContext.getSharedPreferences(STICKY, Context.MODE_PRIVATE)
        // The sticky store is read first; the main prefs file is used only when it has no key.
        val saved = sticky.getString(KEY, null)
            ?: ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "en")
        pref = normalize(saved)
        lang = resolve(pref)
        // This stays 0 when no change was ever stored.
        setMs = sticky.getLong("lang_set_ms", 0L)
        LangSync.applyCookie(lang)
    }

    /** Apply + persist. [pref] is stored (may be "system"); [lang] is its resolved code. */
    fun set(ctx: Context, value: String, fromServer: Boolean = false, atMs: Long = System.currentTimeMillis()) {
        pref = normalize(value)
        lang = resolve(pref)
        // Marking the language loaded stops a later load() from replacing this choice with the
        // stored value.
        loaded = true
        setMs = atMs
        val appCtx = ctx.applicationContext
        appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, pref).apply()
        // Mirror into the sticky store together with the change timestamp.
        appCtx.getSharedPreferences(STICKY, Context.MODE_PRIVATE)
            .edit().putString(KEY, pref).putLong("lang_set_ms", atMs).apply()
        LangSync.applyCookie(lang)
        // Only push to the server when the user made the change (not from a pull).
        if (!fromServer) LangSync.push(lang)
    }
}
