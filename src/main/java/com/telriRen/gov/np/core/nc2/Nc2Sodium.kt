package com.telriRen.gov.np.core.nc2

/** libsodium-style primitives: AEAD, Curve25519 scalar multiplication,
 *  generic hashing (BLAKE2b), Ed25519 signatures, random bytes and wiping.
 *  Zeroizing caller-supplied material is the callers' job.
 */
interface Nc2Sodium {
  /** Fill `out` with random bytes. */
  fun randomBytes(out: ByteArray)

  /**
   * Output comes first, libsodium-style: c receives the sealed m, ad is authenticated but not
   * encrypted, and npub is the nonce.
   */
  fun aeadEncrypt(c: ByteArray, m: ByteArray, ad: ByteArray, npub: ByteArray, k: ByteArray): Int

  /**
   * This mirrors aeadEncrypt: m receives the opened c, checked against the same ad, npub and k.
   */
  fun aeadDecrypt(m: ByteArray, c: ByteArray, ad: ByteArray, npub: ByteArray, k: ByteArray): Int

  /** Curve25519 scalar multiplication. */
  fun scalarmult(q: ByteArray, n: ByteArray, p: ByteArray): Int
  /** scalarmult(q, n, basepoint) */
  fun scalarmultBase(q: ByteArray, n: ByteArray): Int

  /** BLAKE2b generic hash. */
  fun generichash(out: ByteArray, msg: ByteArray, key: ByteArray?): Int
  /** Size of the streaming BLAKE2b state. */
  fun generichashStateBytes(): Int
  /** Starts a streaming BLAKE2b of `outLen` bytes in `state`. */
  fun generichashInit(state: ByteArray, key: ByteArray?, outLen: Int): Int
  /** Feeds the first `n` bytes of `msg` to the streaming state. */
  fun generichashUpdate(state: ByteArray, msg: ByteArray, n: Int): Int
  /** Finishes the streaming hash into `out`. */
  fun generichashFinal(state: ByteArray, out: ByteArray): Int

  /** Ed25519 key pair from a seed. */
  fun signSeedKeypair(pk: ByteArray, sk: ByteArray, seed: ByteArray): Int
  /** Detached Ed25519 signature. */
  fun signDetached(sig: ByteArray, msg: ByteArray, sk: ByteArray): Int
  /** Verifies a detached Ed25519 signature. */
  fun verifyDetached(sig: ByteArray, msg: ByteArray, pk: ByteArray): Int
  /** Whether [p] is a valid Ed25519 curve point. */
  fun ed25519IsValidPoint(p: ByteArray): Boolean

  /** Wipe [b]. */
  fun memzero(b: ByteArray)
}
