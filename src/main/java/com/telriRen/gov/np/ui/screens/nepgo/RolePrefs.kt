package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import android.content.SharedPreferences

/** Stores each user's chosen NepGo role locally. */
object RolePrefs {
    /**
     * Keys are per user, as "role.<uid>", in the private "nepgo" file.
     */
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("nepgo", Context.MODE_PRIVATE)

    /** The saved role for this user, or null if none or not a known role. */
    fun get(ctx: Context, uid: String): String? =
        prefs(ctx).getString("role.$uid", null)?.takeIf { it == "rider" || it == "driver" }

    /**
     * Saves any string; get() returns only "rider" or "driver".
     */
    fun set(ctx: Context, uid: String, role: String) {
        prefs(ctx).edit().putString("role.$uid", role).apply()
    }
}
