/*
 * Keeps a session token behind a biometric check. save writes the token to an encrypted
 * preferences file and sets an opt-in flag in a separate plain file. unlock shows a
 * BiometricPrompt and reads the token back only inside the success callback. clear wipes the
 * encrypted file and resets the flag. capability turns BiometricManager status codes into a small
 * enum, and both stores are reopened from a Context on every call.
 */
package com.telriRen.gov.np.core

import android.content.Context
import android.content.SharedPreferences
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Optional biometric unlock.
 *
 *  - At enrollment the session token is persisted inside an
 *    [EncryptedSharedPreferences] store, encrypted with an AES-256 master key.
 *    After a successful [BiometricPrompt] the token is read back from it.
 *  - A regular prefs file just carries a boolean "enabled" flag so the UI can
 *    query the opt-in state without touching the encrypted store.
 */
object BiometricVault {

    enum class Capability { Available, WeakOnly, NotEnrolled, NoHardware, Unsupported }

    sealed class UnlockResult {
        data class Success(val token: String) : UnlockResult()
        object Cancelled : UnlockResult()
        data class Error(val message: String) : UnlockResult()
    }

    private const val PREF_FILE = "diginpl_bio_v1"
    private const val KEY_TOKEN = "session_token"
    private const val KEY_ENABLED = "bio_enabled"

    /**
     * One shared thread runs every prompt callback, so the resume calls in unlock happen off the
     * main thread and never run at the same time.
     */
    private val promptExecutor = Executors.newSingleThreadExecutor()

    fun capability(ctx: Context): Capability {
        val bm = BiometricManager.from(ctx)
        // Strong biometrics are checked first. Any unlisted status code falls to the else branch,
        // which checks again for weak biometrics, so a device with only weak sensors reports
        // WeakOnly rather than Unsupported.
        return when (bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> Capability.Available
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> Capability.Unsupported
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> Capability.NotEnrolled
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> Capability.NoHardware
            else -> {
                if (bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                    BiometricManager.BIOMETRIC_SUCCESS) Capability.WeakOnly else Capability.Unsupported
            }
        }
    }

    /**
     * This reads only the plain flag, so it can be true while hasStoredToken returns false, for
     * example when the encrypted store cannot be opened.
     */
    fun isEnabled(ctx: Context): Boolean = plainPrefs(ctx).getBoolean(KEY_ENABLED, false)
    fun hasStoredToken(ctx: Context): Boolean {
        // Opening the encrypted store can throw on keystore or decryption errors, and any such
        // exception is reported as no stored token.
        return try {
            val enc = encryptedPrefs(ctx)
            enc.contains(KEY_TOKEN)
        } catch (_: Exception) { false }
    }

    /**
     * Store the session token in the encrypted store and stamp the
     * "enabled" flag in regular prefs.
     */
    fun save(ctx: Context, token: String) {
        // The token is written before the flag. Both writes use apply, so they finish
        // asynchronously. Exceptions from encryptedPrefs are not caught here, so when the store
        // fails the flag is never set.
        encryptedPrefs(ctx).edit().putString(KEY_TOKEN, token).apply()
        plainPrefs(ctx).edit().putBoolean(KEY_ENABLED, true).apply()
    }

    /**
     * Prompt the OS biometric API and on success reveal the locally-stored
     * session token. Suspends until the user completes (or cancels)
     * the prompt.
     */
    suspend fun unlock(
        activity: FragmentActivity,
        title: String = "Unlock DigiNepal",
    ): UnlockResult = suspendCancellableCoroutine { cont ->
        val executor = promptExecutor
        val prompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                try {
                    // The token is decrypted only after authentication succeeds. A missing or
                    // empty token becomes Error rather than Success with an empty string.
                    val token = encryptedPrefs(activity).getString(KEY_TOKEN, null)
                    if (token.isNullOrEmpty()) {
                        cont.resume(UnlockResult.Error("No stored token"))
                    } else {
                        cont.resume(UnlockResult.Success(token))
                    }
                } catch (e: Exception) {
                    cont.resume(UnlockResult.Error(e.message ?: "decrypt failed"))
                }
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                when (errorCode) {
                    // Only these three codes count as a user cancel. Every other code, such as a
                    // lockout, becomes Error carrying the system's message text.
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_CANCELED,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON -> cont.resume(UnlockResult.Cancelled)
                    else -> cont.resume(UnlockResult.Error(errString.toString()))
                }
            }
            // A rejected biometric does not resume the coroutine, and the prompt stays open until
            // success or an error ends it.
            override fun onAuthenticationFailed() { /* retry allowed internally */ }
        })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle("Use your fingerprint or face to continue")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
            .build()
        prompt.authenticate(info)
    }

    /**
     * Clearing the encrypted store is best-effort and its exceptions are swallowed. The flag is
     * reset in every case, so isEnabled turns false even if the token could not be removed.
     */
    fun clear(ctx: Context) {
        try { encryptedPrefs(ctx).edit().clear().apply() } catch (_: Exception) {}
        plainPrefs(ctx).edit().putBoolean(KEY_ENABLED, false).apply()
    }

    private fun plainPrefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("diginpl_bio_flags", Context.MODE_PRIVATE)

    /**
     * A MasterKey and store are built on each call. Preference names use deterministic AES256_SIV
     * so lookups by name still match, and values use AES256_GCM.
     */
    private fun encryptedPrefs(ctx: Context): SharedPreferences {
        val key = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            ctx, PREF_FILE, key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
}
