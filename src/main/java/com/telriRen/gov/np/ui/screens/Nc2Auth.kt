package com.telriRen.gov.np.ui.screens

import android.content.Context
import android.os.Build
import android.security.keystore.KeyPermanentlyInvalidatedException
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.telriRen.gov.np.core.nc2.Nc2Keystore
import com.telriRen.gov.np.core.nc2app.Nc2Admin
import javax.crypto.Cipher

/**
 * Shared biometric / screen-lock gate for approvals.
 *
 * The allowed authenticators differ by API level:
 *
 *  - On Android 11+ (API 30): `BIOMETRIC_STRONG | DEVICE_CREDENTIAL`, with a `CryptoObject`
 *    wrapping the key-bound Cipher.
 *  - Below API 30 with a Class-3 biometric ([Nc2Admin.strongBiometric]): `BIOMETRIC_STRONG`
 *    only, crypto-bound, with a "Cancel" negative button.
 *  - Below API 30 without a strong biometric: a user-presence prompt
 *    (`BIOMETRIC_WEAK | DEVICE_CREDENTIAL`) with no `CryptoObject`.
 *
 * `onOk` always receives a Cipher: the authenticated one when the prompt was crypto-bound,
 * otherwise one freshly built by `cipherFactory` after the prompt succeeded.
 */
object Nc2Auth {
    /**
     * @param activity the [FragmentActivity] that hosts the prompt.
     * @param cipherFactory builds a fresh, key-bound Cipher.
     */
    fun run(
        activity: FragmentActivity,
        title: String,
        cipherFactory: () -> Cipher,
        onOk: (Cipher) -> Unit,
        onErr: (String) -> Unit,
    ) {
        val ctx: Context = activity
        // Both flags are read once, so the choice of cipher and the choice of authenticators below
        // always agree.
        val strongBiometric = Nc2Admin.strongBiometric(ctx)
        val pre30 = Build.VERSION.SDK_INT < 30

        // Build the cipher before presenting the sheet so a key failure is reported synchronously
        // through onErr(). null only below API 30 without a strong biometric (presence-only prompt).
        val cipher: Cipher? = if (pre30 && !strongBiometric) null else
            try { cipherFactory() } catch (e: KeyPermanentlyInvalidatedException) {
                // The key was invalidated (screen lock or enrolled biometrics changed); delete it
                // so a fresh one can be created.
                Nc2Keystore.deleteAk(ctx)
                onErr("This phone can no longer approve devices because its screen lock or fingerprints changed.")
                // Returns before any prompt is shown; the deleted key is not recreated here.
                return
            } catch (t: Throwable) {
                // Any other failure may be transient, so the key is kept.
                onErr(t.message ?: "The approval key is unavailable on this phone")
                return
            }

        // A rejected finger or face only reaches the default onAuthenticationFailed, which leaves
        // the prompt open; onErr fires only on a terminal error.
        val cb = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // Crypto-bound prompt -> the authenticated cipher comes back;
                // presence-only prompt -> build a cipher now.
                val c = result.cryptoObject?.cipher
                    ?: try { cipherFactory() } catch (e: Throwable) {
                        // This return leaves only the callback, so onOk is not called.
                        onErr("Couldn't unlock the approval key"); return
                    }
                onOk(c)
            }
            // User cancel, the "Cancel" button and lockout also arrive here, so onErr gets the
            // system's message text.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { onErr(errString.toString()) }
        }

        val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle("Confirm it's you")
        // Must match the cipher rule above: a CryptoObject is only paired with sets built on
        // BIOMETRIC_STRONG, and the weak set only ever runs without one.
        if (Build.VERSION.SDK_INT >= 30) {
            // API 30+: Class-3 biometric or device credential.
            promptInfoBuilder.setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
        } else if (strongBiometric) {
            // Below API 30 with Class-3: biometric only, so a negative button is required.
            promptInfoBuilder
                .setAllowedAuthenticators(BIOMETRIC_STRONG)
             .setNegativeButtonText("Cancel")
        } else {
            // Below API 30 without Class-3: user presence via weak biometric or screen lock.
            promptInfoBuilder.setAllowedAuthenticators(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
        }
        // The main executor makes onOk and onErr run on the main thread.
        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(ctx), cb)
        try {
            // build() and authenticate() can throw for combinations the device rejects; the catch
            // turns that into onErr instead of a crash.
            val promptInfo = promptInfoBuilder
                .build()
            if (cipher != null) prompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
            else prompt.authenticate(promptInfo) // presence-only
        } catch (t: Throwable) {
            onErr(t.message ?: "Authentication is unavailable")
        }
    }
}
