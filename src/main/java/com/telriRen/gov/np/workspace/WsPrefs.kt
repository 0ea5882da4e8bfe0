package com.telriRen.gov.np.workspace

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Display preference — global "Nepali digits" toggle, device-local (SharedPreferences). Persists instantly on set().

object WsPrefs {
    private const val PREFS = "diginpl"
    private const val KEY = "ws.nepaliDigits"
    private var loaded = false
    var nepaliDigits by mutableStateOf(false)
        private set

    // Read the persisted value once, on first use.
    fun load(ctx: Context) {
        // Later calls skip the disk read, so a value already changed through set() is not
        // overwritten.
        if (loaded) return
        loaded = true
        nepaliDigits = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)
    }

    fun set(ctx: Context, v: Boolean) {
        nepaliDigits = v
        // State updates before the write, so the UI changes at once. apply() persists in the
        // background.
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, v).apply()
    }
}
