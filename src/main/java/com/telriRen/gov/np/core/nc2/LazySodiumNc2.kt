/*
 * Maps each Nc2Sodium call onto libsodium through Sodium, filling arrays the caller allocated and
 * taking lengths from their sizes. Most methods pass through libsodium's int status (0 on
 * success), while the point check goes through Ed25519Core and returns a Boolean.
 */
package com.telriRen.gov.np.core.nc2

import com.goterl.lazysodium.Sodium

/**
 * [Nc2Sodium] backed by LazySodium's [Sodium] bindings, with [Ed25519Core]
 * for Ed25519 point validation.
 */
open class LazySodiumNc2(
    private val s: Sodium,
    private val core: Ed25519Core,
) : Nc2Sodium {
    /**
     * Skips the native call for an empty array; otherwise fills all of out.
     */
    override fun randomBytes(out: ByteArray) { if (out.isNotEmpty()) s.randombytes_buf(out, out.size) }

    // BLAKE2b (variable length). key=null/empty => unkeyed (== digest).
    override fun generichash(out: ByteArray, msg: ByteArray, key: ByteArray?): Int =
        s.crypto_generichash(out, out.size, msg, msg.size.toLong(), key, key?.size ?: 0)

    /**
     * Size of the buffer the caller must allocate for state before calling init, update and final
     * on it in that order.
     */
    override fun generichashStateBytes(): Int = s.crypto_generichash_statebytes()
    override fun generichashInit(state: ByteArray, key: ByteArray?, outLen: Int): Int =
        s.crypto_generichash_init(state, key, key?.size ?: 0, outLen)
    /**
     * Hashes only the first n bytes of msg.
     */
    override fun generichashUpdate(state: ByteArray, msg: ByteArray, n: Int): Int =
        s.crypto_generichash_update(state, msg, n.toLong())
    override fun generichashFinal(state: ByteArray, out: ByteArray): Int =
        s.crypto_generichash_final(state, out, out.size)

    /**
     * The ciphertext length goes into a throwaway LongArray, so c must already hold m.size plus
     * the 16-byte tag.
     */
    override fun aeadEncrypt(c: ByteArray, m: ByteArray, ad: ByteArray, npub: ByteArray, k: ByteArray): Int =
        s.crypto_aead_xchacha20poly1305_ietf_encrypt(c, LongArray(1), m, m.size.toLong(), ad, ad.size.toLong(), null, npub, k)

    /**
     * Returns -1 when the tag does not verify.
     */
    override fun aeadDecrypt(m: ByteArray, c: ByteArray, ad: ByteArray, npub: ByteArray, k: ByteArray): Int =
        s.crypto_aead_xchacha20poly1305_ietf_decrypt(m, LongArray(1), null, c, c.size.toLong(), ad, ad.size.toLong(), npub, k)

    override fun scalarmultBase(q: ByteArray, n: ByteArray): Int = s.crypto_scalarmult_base(q, n)
    override fun scalarmult(q: ByteArray, n: ByteArray, p: ByteArray): Int = s.crypto_scalarmult(q, n, p)

    override fun signSeedKeypair(pk: ByteArray, sk: ByteArray, seed: ByteArray): Int = s.crypto_sign_seed_keypair(pk, sk, seed)
    /**
     * The signature length is not reported, so sig must hold 64 bytes.
     */
    override fun signDetached(sig: ByteArray, msg: ByteArray, sk: ByteArray): Int =
        s.crypto_sign_detached(sig, null, msg, msg.size.toLong(), sk)
    override fun verifyDetached(sig: ByteArray, msg: ByteArray, pk: ByteArray): Int =
        s.crypto_sign_verify_detached(sig, msg, msg.size.toLong(), pk)

    override fun ed25519IsValidPoint(p: ByteArray): Boolean {
        // Rejects wrong lengths before the native call reads 32 bytes.
        if (p.size != 32) return false
        return core.crypto_core_ed25519_is_valid_point(p) == 1
    }

    override fun memzero(b: ByteArray) { if (b.isNotEmpty()) s.sodium_memzero(b, b.size) }
}
