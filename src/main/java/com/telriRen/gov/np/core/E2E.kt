/*
 * Opens "E2E:" envelopes with libsodium crypto_box, using a 32-byte secret key kept in encrypted
 * shared preferences. decryptIfPossible parses and size-checks the envelope, loads the key through
 * securePrefs and legacySecret, and returns a DecryptResult, turning every failure into a fixed
 * fallback text instead of an exception. clearLocalIdentity wipes the secure store and two plain
 * preference files.
 */
package com.telriRen.gov.np.core

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import java.util.Base64

object E2E {

  private const val ENVELOPE_PREFIX = "E2E:"
  private const val KEY_SK = "secret_b64"

  private const val PREFS_SECURE = "diginpl.identity.v1"
  private const val PREFS_PEERS  = "diginpl.peer_pubkeys_v1"
  private const val PREFS_SELF_HISTORY = "diginpl.e2e.self_history_v1"

  private val lazySodium: LazySodiumAndroid by lazy { LazySodiumAndroid(SodiumAndroid()) }

  // ── Storage ─────────────────────────────────────────────────────────────

  private fun securePrefs(ctx: Context) = runCatching {
    val master = MasterKey.Builder(ctx.applicationContext)
      .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
    EncryptedSharedPreferences.create(
      ctx.applicationContext, PREFS_SECURE, master,
      EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
      EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
  }.getOrNull()

  // Legacy path kept for decrypting old envelopes.
  private fun legacySecret(ctx: Context): ByteArray? {
    return runCatching {
      val b64 = securePrefs(ctx)?.getString(KEY_SK, null) ?: return null
      // Only a decoded value of exactly 32 bytes, the crypto_box secret key size, is accepted;
      // anything else gives null.
      b64decodeUrl(b64)?.takeIf { it.size == 32 }
    }.getOrNull()
  }

  /**
   * Wipes the secure identity store, the stored peer keys and the local
   * self-history.
   */
  fun clearLocalIdentity(ctx: Context) {
    // Wrapped on its own so that a failure on the secure store does not stop the two plain files
    // below from being cleared.
    runCatching { securePrefs(ctx)?.edit()?.clear()?.apply() }
    ctx.applicationContext.getSharedPreferences(PREFS_PEERS, 0).edit().clear().apply()
    ctx.applicationContext.getSharedPreferences(PREFS_SELF_HISTORY, 0).edit().clear().apply()
  }

  // ── Decrypt ─────────────────────────────────────────────────────────────

  fun decryptIfPossible(body: String, ctx: Context): DecryptResult {
    val FALLBACK = "Encrypted with an older app version. This phone can't open it."

    if (!body.startsWith(ENVELOPE_PREFIX)) return DecryptResult(body, false)

    // The expected form is E2E:nonce:senderPublicKey:ciphertext, each part base64url; the limit
    // keeps any further colons inside the fourth part.
    val parts = body.split(":", limit = 4)
    if (parts.size != 4) return DecryptResult(FALLBACK, false)

    val nonce   = b64decodeUrl(parts[1]) ?: return DecryptResult(FALLBACK, false)
    val peerPub = b64decodeUrl(parts[2]) ?: return DecryptResult(FALLBACK, false)
    val boxed   = b64decodeUrl(parts[3]) ?: return DecryptResult(FALLBACK, false)

    // These sizes match crypto_box: a 24-byte nonce, a 32-byte public key and at least the 16-byte
    // authentication tag.
    if (boxed.size < 16 || nonce.size != 24 || peerPub.size != 32) return DecryptResult(FALLBACK, false)

    // Legacy crypto_box (curve25519xsalsa20poly1305) path.
    val sk = legacySecret(ctx) ?: return DecryptResult(FALLBACK, false)
    // The plaintext is the box minus its 16-byte tag, so a 40-byte box yields a 24-byte message.
    val msg = ByteArray(boxed.size - 16)
    val ok: Boolean = lazySodium.cryptoBoxOpenEasy(msg, boxed, boxed.size.toLong(),
      nonce,     // 24-byte nonce
      peerPub,   // sender's public key
      sk)        // own secret key
    // False means the tag failed to verify; it gets the same fallback as parse errors.
    if (!ok) return DecryptResult(FALLBACK, false)
    return DecryptResult(String(msg, Charsets.UTF_8), true)
  }

  // ── Public API ──────────────────────────────────────────────────────────

  /** True if the message body is an E2E envelope (starts with "E2E:"). */
  fun isE2EEnvelope(body: String): Boolean = body.startsWith(ENVELOPE_PREFIX)

  /**
   * e2e is true only after a successful open.
   */
  data class DecryptResult(val text: String, val e2e: Boolean)

  /** No-op. */
  fun updatePeerKey(ctx: Context, peerId: String, newKeyB64: String) { }

  // ── Utils ───────────────────────────────────────────────────────────────

  private fun b64decodeUrl(s: String): ByteArray? =
    runCatching { Base64.getUrlDecoder().decode(s) }.getOrNull()
}
