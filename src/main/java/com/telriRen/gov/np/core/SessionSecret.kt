package com.telriRen.gov.np.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Keeps the session bearer token in Android Keystore-backed
 * EncryptedSharedPreferences.
 *
 * If the encrypted store can't be opened, reads return null and writes
 * return false; no call throws.
 */
object SessionSecret {
    private const val FILE = "diginpl_session_secure"
    private const val KEY = "sessionToken"

    @Volatile private var cached: SharedPreferences? = null

    private fun prefs(ctx: Context): SharedPreferences? {
        // Failed opens are not cached, so each later call retries. Two first calls at once may
        // both build the store, and the last assignment wins.
        cached?.let { return it }
        return try {
            val app = ctx.applicationContext
            val key = MasterKey.Builder(app)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            val sp = EncryptedSharedPreferences.create(
                app, FILE, key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            cached = sp
            sp
        } catch (_: Throwable) { null }
    }

    fun read(ctx: Context): String? = runCatching {
        // A stored empty string reads as null, the same as no token.
        prefs(ctx)?.getString(KEY, null)?.takeIf { it.isNotEmpty() }
    }.getOrNull()

    /** An empty token removes the stored one. */
    fun write(ctx: Context, token: String): Boolean {
        val sp = prefs(ctx) ?: return false
        return runCatching {
            // commit() writes synchronously, so the result reports whether the disk write
            // succeeded.
            if (token.isEmpty()) sp.edit().remove(KEY).commit()
            else sp.edit().putString(KEY, token).commit()
        }.getOrElse { false }
    }

    fun clear(ctx: Context) {
        // Removes every key in this file. apply() is asynchronous and reports no failure.
        runCatching { prefs(ctx)?.edit()?.clear()?.apply() }
    }
}
