package com.telriRen.gov.np.core.nc2

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Android Keystore keys and the sealed key files kept beside them.
 *
 * Two wrap roots live in the Keystore: `nc2_state` and `nc2_state_locked`
 * (the latter requires an unlocked device on API 28+).  They seal the store
 * key files `state.key.sealed` and `state_locked.key.sealed`.  The
 * auth-gated AK key seals `ak.sealed`.
 */
object Nc2Keystore {
  private const val ANDROID_KEYSTORE = "AndroidKeyStore"
  private const val GCM = "AES/GCM/NoPadding"

  const val ALIAS_STATE = "nc2_state"

  /** The tier that needs an unlocked device. */
  const val ALIAS_STATE_LOCKED = "nc2_state_locked"

  const val ALIAS_AK = "nc2_ak"

  /**
   * The Android Keystore takes no stream or password, but it must be loaded before any lookup.
   */
  private fun loadKeyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

  /** Reads the key under [alias], telling a missing key apart from a failed read. */
  private fun readKey(alias: String): KeyRead<SecretKey> = try {
    val key = loadKeyStore().getKey(alias, null)
    // A present entry that is not a SecretKey fails the cast and is reported as Error, not
    // NotFound.
    if (key == null) KeyRead.NotFound else KeyRead.Value(key as SecretKey)
  } catch (e: Throwable) {
    KeyRead.Error(e)
  }

  /** Builds one AES-256-GCM Keystore key, StrongBox-backed when asked for
   *  and the API level allows it.
   */
  private fun buildKey(alias: String,
                       configure: (KeyGenParameterSpec.Builder) -> Unit,
                       strongBox: Boolean): SecretKey {
    // Randomized encryption is required, so the Keystore picks the IV on every encrypt and callers
    // never supply one when sealing.
    val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .setRandomizedEncryptionRequired(true)
      .apply { if (strongBox && Build.VERSION.SDK_INT >= 28) setIsStrongBoxBacked(true) }
      .apply(configure)
      .build()
    return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
      .apply { init(spec) }
      .generateKey()
  }

  /**
   * Mint a Keystore AES-256-GCM key, StrongBox preferred, falling back to a
   * non-StrongBox key when StrongBox is unavailable — whether the generator
   * throws that directly or as the cause of another exception.  Other
   * failures propagate.
   */
  private fun generate(alias: String,
                       configure: (KeyGenParameterSpec.Builder) -> Unit): SecretKey = try {
    buildKey(alias, configure, strongBox = true)
  } catch (e: Exception) {
    when {
      // The API check runs first, so the instance test runs only where StrongBox exists.
      Build.VERSION.SDK_INT >= 28 && e is StrongBoxUnavailableException ->
        buildKey(alias, configure, strongBox = false)
      e.cause is StrongBoxUnavailableException ->
        buildKey(alias, configure, strongBox = false)
      else -> throw e
    }
  }

  /**
   * Mint ONLY from a proven [KeyRead.NotFound].  A failed read
   * ([KeyRead.Error]) throws instead — minting then would orphan everything
   * sealed under the existing key.
   *
   * DO NOT weaken this into "if (error) generate".
   */
  private fun wrappingKey(alias: String,
                          configure: (KeyGenParameterSpec.Builder) -> Unit): SecretKey =
    when (val read = readKey(alias)) {
      is KeyRead.Value    -> read.value
      is KeyRead.NotFound -> generate(alias, configure)
      is KeyRead.Error    -> throw IllegalStateException(
        "Keystore read failed for $alias; refusing to mint", read.cause)
    }

  // ---- the store key: wrap root + sealed key file ---------------------------

  // The wrap-root keys don't require user authentication; the AK key does.

  private fun stateKeyAlias(locked: Boolean): String =
    if (locked && Build.VERSION.SDK_INT >= 28) ALIAS_STATE_LOCKED else ALIAS_STATE

  private fun wrapKeyFor(locked: Boolean): SecretKey {
    // Below API 28 a locked request resolves to ALIAS_STATE with no unlock requirement, so both
    // tiers share one wrap root while keeping separate sealed files.
    val alias = stateKeyAlias(locked)
    return wrappingKey(alias) { b ->
      if (alias == ALIAS_STATE_LOCKED && Build.VERSION.SDK_INT >= 28)
        b.setUnlockedDeviceRequired(true)
    }
  }

  /**
   * Creates the directory on every call; a mkdirs failure is not reported here.
   */
  fun dir(ctx: Context): File = File(ctx.applicationContext.filesDir, "nc2").also { it.mkdirs() }

  private fun sealedFile(ctx: Context, locked: Boolean): File =
    File(dir(ctx), if (locked) "state_locked.key.sealed" else "state.key.sealed")

  /** Reads and unseals the tier's store key without ever minting one:
   *  NotFound when no sealed file exists, Error on any failure.
   */
  fun readStoreKey(ctx: Context, locked: Boolean): KeyRead<ByteArray> {
    val file = sealedFile(ctx, locked)
    return try {
      // Only a missing sealed file counts as NotFound. A file whose Keystore key is gone is an
      // Error, so minting never hides lost data.
      if (!file.exists()) return KeyRead.NotFound
      when (val read = readKey(stateKeyAlias(locked))) {
        is KeyRead.Value -> {
          val key = read.value
          val sealed = file.readBytes()
          // 12-byte IV + 32-byte key + 16-byte tag
          if (sealed.size != 60) return KeyRead.Error(
            IllegalStateException("sealed store key has a bad length"))
          // A wrong key or altered bytes fail the GCM tag check, and the catch below turns that
          // into Error.
          val c = Cipher.getInstance(GCM)
          c.init(Cipher.DECRYPT_MODE, key,
            GCMParameterSpec(128, sealed.copyOfRange(0, 12)))
          KeyRead.Value(c.doFinal(sealed, 12, sealed.size - 12))
        }
        is KeyRead.NotFound -> KeyRead.Error(
          IllegalStateException("sealed store key without its Keystore key"))
        is KeyRead.Error    -> KeyRead.Error(read.cause)
      }
    } catch (e: Throwable) {
      KeyRead.Error(e)
    }
  }

  /** Returns the store key for `locked`, creating and sealing a fresh
   *  32-byte key on first call.  Mint only from a proven `KeyRead.NotFound`;
   *  an unreadable key throws instead of being replaced.
   */
  fun openOrCreateStoreKey(ctx: Context, locked: Boolean): ByteArray {
    // Read first: minting is allowed only after a clean NotFound, never after an Error.
    when (val read = readStoreKey(ctx, locked)) {
      is KeyRead.Value -> return read.value
      is KeyRead.Error -> throw IllegalStateException(
        "NC2 store key unreadable; refusing to mint", read.cause)
      is KeyRead.NotFound -> Unit   // mint below
    }
    val storeKey = Prim.random(32)
    val c = Cipher.getInstance(GCM)
    // If the Keystore key exists but the sealed file does not, this reuses that key instead of
    // minting a new one.
    c.init(Cipher.ENCRYPT_MODE, wrapKeyFor(locked))
    val sealed = c.doFinal(storeKey)
    // The layout is the Keystore-chosen 12-byte IV followed by 32 + 16 bytes, 60 in total, which
    // matches the length check in readStoreKey.
    atomicWrite(sealedFile(ctx, locked), Codec.cat(c.iv, sealed))
    return storeKey
  }

  /** write → fsync → rename → dir-fsync.
   *  The dir fsync is best effort: its failures are ignored.
   */
  fun atomicWrite(target: File, data: ByteArray) {
    // The temp file sits in the same directory so the rename stays on one filesystem; a stale .tmp
    // left by a crash is overwritten.
    val tmp = File(target.parentFile, target.name + ".tmp")
    FileOutputStream(tmp).use {
      it.write(data)
      it.flush()
      // Synced before the rename, so the target never names a file whose data is still unflushed.
      it.fd.sync()
    }
    if (!tmp.renameTo(target)) throw IOException("rename failed for ${target.name}")
    try {
      // Syncing the directory makes the rename itself durable.
      FileChannel.open(target.parentFile!!.toPath(),
        StandardOpenOption.READ).use { ch ->
        ch.force(true)
      }
    } catch (_: Exception) {
      // best-effort
    }
  }

  // ---- the AK wrap-root + its sealed blob -----------------------------------

  /** Mint the AK wrap-root key.
   *  @param strongBiometricEnrolled true adds
   *    setInvalidatedByBiometricEnrollment.
   */
  fun createAkKey(strongBiometricEnrolled: Boolean): SecretKey = generate(ALIAS_AK) { b ->
    b.setUserAuthenticationRequired(true)
    if (Build.VERSION.SDK_INT >= 30) {
      // A timeout of 0 means every use needs a fresh strong-biometric or device-credential
      // authentication.
      b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
      if (strongBiometricEnrolled) b.setInvalidatedByBiometricEnrollment(true)
    } else {
      if (strongBiometricEnrolled) {
        b.setUserAuthenticationValidityDurationSeconds(-1)   // authentication for every use
        b.setInvalidatedByBiometricEnrollment(true)
      } else {
        // Without a strong biometric, the key stays usable for 5 seconds after the user
        // authenticates.
        b.setUserAuthenticationValidityDurationSeconds(5)
      }
    }
  }

  /** Three-way read of the AK key. */
  fun akKey(): KeyRead<SecretKey> = readKey(ALIAS_AK)

  /** Cipher primed with the auth-gated AK key. */
  fun akCipher(encrypt: Boolean, iv: ByteArray? = null): Cipher {
    // Both NotFound and Error end in IllegalStateException; only a Value yields a key.
    val key = (akKey() as? KeyRead.Value<SecretKey>)?.value
      ?: error("no AK key on this device")
    val c = Cipher.getInstance(GCM)
    // For decryption the caller passes the 12-byte IV from akSealedIv.
    if (encrypt) c.init(Cipher.ENCRYPT_MODE, key)
    else c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
    return c
  }

  fun storeAkSeed(ctx: Context, authenticatedCipher: Cipher, akSeed: ByteArray) {
    // The cipher's IV is read after doFinal and stored ahead of the ciphertext.
    val sealed = authenticatedCipher.doFinal(akSeed)
    atomicWrite(File(dir(ctx), "ak.sealed"),
      Codec.cat(authenticatedCipher.iv, sealed))
  }

  /** 12-byte seal IV of `ak.sealed`, or null. */
  fun akSealedIv(ctx: Context): ByteArray? {
    val f = File(dir(ctx), "ak.sealed")
    if (!f.exists()) return null
    // The first 12 bytes are the IV, matching what storeAkSeed writes.
    return f.readBytes().copyOfRange(0, 12)
  }

  fun unlockAkSeed(ctx: Context, authenticatedCipher: Cipher): ByteArray {
    val sealed = File(dir(ctx), "ak.sealed").readBytes()
    // Skips the 12-byte IV; the cipher must already be initialised with it.
    return authenticatedCipher.doFinal(sealed, 12, sealed.size - 12)
  }

  /** Removes the AK key from the Keystore, not just its sealed file. */
  fun deleteAk(ctx: Context) {
    try {
      // A failed Keystore delete is ignored so the sealed file is still removed.
      loadKeyStore().deleteEntry(ALIAS_AK)
    } catch (_: Exception) {
    }
    File(dir(ctx), "ak.sealed").delete()
  }
}
