package com.telriRen.gov.np.meet

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections

/**
 * Holds E2EE media keys per call code. Keys are kept in a local encrypted store and
 * travel in the invite link fragment (#k=...).
 */
object MeetingKeyStore {
    private const val PREFS = "nc_meeting_keys"
    @Volatile private var cached: SharedPreferences? = null

    // AES-256 key, URL-safe base64, no padding = 43 chars.
    private val KEY_RE = Regex("^[A-Za-z0-9_-]{43}\$")

    /**
     * Scans for "k=" followed by a 43-char key, preceded by the start, "#", "&", "?" or the
     * percent-encoded "%23", so a key inside a nested or re-encoded link is still found.
     * The 43-char + boundary requirement keeps it from grabbing longer text.
     */
    private val FRAG_RE = Regex("(?:^|[#?&]|%23)k=([A-Za-z0-9_-]{43})(?![A-Za-z0-9_-])")

    /**
     * Call codes whose fragment mentioned "k=" but carried no recoverable key.
     * Session-scoped (in-memory).
     */
    val encryptedWithoutKey = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Pull the key from an invite-key fragment (e.g. "meeting-sfu/CODE#k=KEY") and store it
     * (code -> key) — or, if the fragment mentions "k=" but carries no recoverable key,
     * remember the call as encrypted without a key.
     * No-op when the fragment is empty or has no "k=".
     */
    fun captureFromFragment(ctx: Context, code: String, fragment: String?) {
        // Only a fragment mentioning "k=" is considered; one whose key isn't exactly 43 allowed
        // chars marks the call as encrypted without a key.
        if (fragment.isNullOrEmpty() || !fragment.contains("k=")) return
        val key = parseFragment(fragment)
        if (key != null) {
            put(ctx, code, key)
            // A key captured later clears an earlier "encrypted without key" mark for the same
            // code.
            encryptedWithoutKey.remove(code)
        } else {
            encryptedWithoutKey.add(code)
        }
    }

    fun isValid(key: String?): Boolean = key != null && KEY_RE.matches(key)

    /** Generate a fresh 43-char URL-safe no-padding AES-256 E2EE key. */
    fun generate(): String {
        // 32 random bytes (256 bits) encode to ceil(32 * 4 / 3) = 43 unpadded chars, so the result
        // always matches KEY_RE.
        val b = ByteArray(32).also { SecureRandom().nextBytes(it) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    /** Extract the 43-char key from an invite-key fragment, tolerant of nesting/encoding. */
    fun parseFragment(fragment: String?): String? {
        if (fragment.isNullOrEmpty()) return null
        // Only the first match is used.
        return FRAG_RE.find(fragment)?.groupValues?.getOrNull(1)
    }

    private fun prefs(ctx: Context): SharedPreferences {
        cached?.let { return it }
        synchronized(this) {
            // Second check inside the lock so two threads racing past the first check don't both
            // build the store; cached is @Volatile so the instance set here is seen by the
            // unlocked read.
            cached?.let { return it }
            val master = MasterKey.Builder(ctx.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            return EncryptedSharedPreferences.create(
                ctx.applicationContext, PREFS, master,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            ).also { cached = it }
        }
    }

    fun put(ctx: Context, code: String, key: String) {
        if (code.isBlank() || !isValid(key)) return
        runCatching { prefs(ctx).edit().putString(code, key).apply() } // best-effort: failures are swallowed
    }

    /**
     * Read errors and stored values failing validation both yield null rather than throwing.
     */
    fun get(ctx: Context, code: String): String? =
        runCatching { prefs(ctx).getString(code, null) }
            .getOrNull()?.takeIf { isValid(it) }

    /** Wipe all stored E2EE keys. Best-effort. */
    fun clearAll(ctx: Context) { runCatching { prefs(ctx).edit().clear().apply() } }

    /** Build the shareable E2EE invite link from a call code and key, always carrying the fragment. */
    fun inviteLink(code: String, key: String): String =
        "https://meet.example/appv1/#/meeting-sfu/$code#k=$key"
}
