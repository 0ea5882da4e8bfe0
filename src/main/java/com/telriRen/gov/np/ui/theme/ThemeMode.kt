package com.telriRen.gov.np.ui.theme

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ThemeMode {
    private const val PREFS = "app_theme"
    var pref by mutableStateOf("system") // light | dark | system
        private set
    private var loaded = false

    fun load(ctx: Context) {
        // Runs at most once per process. A later call, or one after set(), keeps the current pref.
        if (loaded) return; loaded = true
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // One-time migration: reset any stored mode to "system" exactly once.
        if (!sp.getBoolean("migrated_system_v64", false)) {
            // Overwrites any saved choice with "system" one time. The flag stops later launches
            // from resetting it again.
            sp.edit().putString("mode", "system").putBoolean("migrated_system_v64", true).apply()
        }
        pref = sp.getString("mode", "system") ?: "system"
        applyNightMode()
    }

    // light | dark | system — persisted and applied app-wide through AppCompatDelegate.
    fun set(ctx: Context, v: String) {
        // Any value other than "light" or "dark" is stored and applied as "system".
        pref = if (v in setOf("light", "dark")) v else "system"
        loaded = true
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("mode", pref).apply()
        applyNightMode()
    }

    private fun applyNightMode() {
        // Failures from AppCompat are ignored; the in-app state is already set.
        runCatching {
            AppCompatDelegate.setDefaultNightMode(
                when (pref) {
                    "light" -> AppCompatDelegate.MODE_NIGHT_NO
                    "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                    else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                }
            )
        }
    }
}
