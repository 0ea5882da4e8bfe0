package com.telriRen.gov.np.ui.notes

import android.content.Context
import android.content.SharedPreferences

object NotesSettings {

    /**
     * Every setting lives in one app-private file; apply() writes to disk asynchronously, but
     * later reads in this process see the new value at once.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("notes_settings", Context.MODE_PRIVATE)

    /** Whether note summaries are enabled (default off). */
    fun summariesEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("summaries", false)

    fun setSummaries(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean("summaries", v).apply()
    }

    /** Show the note title on the lock screen (default off). */
    fun titleOnLockScreen(ctx: Context): Boolean =
        prefs(ctx).getBoolean("lock_title", false)

    fun setTitleOnLockScreen(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean("lock_title", v).apply()
    }

    /** Dictation language tag (default en-US). */
    fun dictationLang(ctx: Context): String =
        prefs(ctx).getString("dict_lang", "en-US") ?: "en-US"

    /**
     * The tag is stored as given, with no check that it is well-formed.
     */
    fun setDictationLang(ctx: Context, v: String) {
        prefs(ctx).edit().putString("dict_lang", v).apply()
    }
}
