package com.telriRen.gov.np.core.nc2

import java.math.BigInteger

/**
 * NC2 primitives, backed by libsodium.
 *
 * RNG: one injectable [Nc2Rng]; defaults to libsodium's random bytes.
 */
object Prim {

    const val HOUR_MS: Long = 3_600_000L
    const val DAY_MS: Long = 86_400_000L
    /**
     * 2^53 - 1 = 9007199254740991, the largest integer a double holds exactly; ByteReader.u64 rejects
     * anything above it.
     */
    const val MAX_INT: Long = (1L shl 53) - 1

    /**
     * Volatile so unsynchronized reads in sodium and random() see what the synchronized install
     * wrote.
     */
    @Volatile
    private var sodiumRef: Nc2Sodium? = null
    @Volatile
    private var rngRef: Nc2Rng? = null

    val sodium: Nc2Sodium
        get() = sodiumRef ?: error("NC2 primitives not installed: call Prim.install() first")

    @Synchronized
    fun install(sodium: Nc2Sodium, rng: Nc2Rng? = null) {
        sodiumRef = sodium
        rngRef = rng ?: Nc2Rng { n -> ByteArray(n).also(sodium::randomBytes) }
    }

    /** Swap the RNG; returns the previous one. */
    @Synchronized
    fun swapRng(rng: Nc2Rng): Nc2Rng {
        val old = rngRef ?: error("NC2 primitives not installed")
        rngRef = rng
        return old
    }

    fun random(n: Int): ByteArray = (rngRef ?: error("NC2 primitives not installed")).random(n)

    /** Two draws must differ. */
    fun rngSelftest() {
        // Catches an RNG that returns constant output, such as a swapped-in stub.
        check(!random(32).contentEquals(random(32))) { "RNG self-test failed" }
    }

    // ── derivations ────────────────────────────────────────────────────────

    /** NC2 labels are ASCII printable [0x20,0x7E] with a single trailing NUL. */
    fun L(label: String): ByteArray {
        val b = label.toByteArray(Charsets.US_ASCII)
        for (c in b) require(c != 0.toByte())
        // Checked per char, because US_ASCII encoding turns unmappable chars into '?', which would
        // pass a byte check.
        for (c in label) require(c.code in 0x20..0x7E)
        // The trailing NUL ends the label, so one label cannot be a prefix of another when data
        // follows.
        return b + byteArrayOf(0)
    }

    /** Unkeyed/keyed BLAKE2b. */
    fun H(msg: ByteArray, key: ByteArray? = null, n: Int = 32): ByteArray {
        // BLAKE2b accepts keys and outputs of 16 to 64 bytes here.
        if (key != null) require(key.size in 16..64) { fail("PRIM_KEYLEN") }
        require(n in 16..64)
        val out = ByteArray(n)
        check(sodium.generichash(out, msg, key) == 0) { "crypto_generichash failed" }
        return out
    }

    fun H16(msg: ByteArray) = H(msg, n = 16)

    /** Rounds t down to the whole hour. */
    fun floorHour(t: Long): Long = t - Math.floorMod(t, HOUR_MS)

    // ── AEAD ───────────────────────────────────────────────────────────────

    fun aeadSeal(key: ByteArray, nonce: ByteArray, pt: ByteArray, ad: ByteArray): ByteArray {
        if (key.size != 32 || nonce.size != 24) fail("PRIM_LEN")
        // Output is the ciphertext followed by a 16-byte tag.
        val out = ByteArray(pt.size + 16)
        check(sodium.aeadEncrypt(out, pt, ad, nonce, key) == 0) { "aead encrypt failed" }
        return out
    }

    fun aeadOpen(key: ByteArray, nonce: ByteArray, ct: ByteArray, ad: ByteArray, code: String = "AEAD_FAIL"): ByteArray {
        if (key.size != 32 || nonce.size != 24) fail("PRIM_LEN")
        // Checked before sizing out, since fewer than 16 bytes would give a negative array size.
        if (ct.size < 16) fail("AEAD_SHORT")
        val out = ByteArray(ct.size - 16)
        // code lets the caller tell which open failed.
        if (sodium.aeadDecrypt(out, ct, ad, nonce, key) != 0) fail(code)
        return out
    }

    // ── X25519 ─────────────────────────────────────────────────────────────

    fun x25519Pub(sk: ByteArray): ByteArray {
        if (sk.size != 32) fail("PRIM_LEN")
        val out = ByteArray(32)
        check(sodium.scalarmultBase(out, sk) == 0) { "scalarmult_base failed" }
        return out
    }

    fun dh(sk: ByteArray, pk: ByteArray): ByteArray {
        if (sk.size != 32 || pk.size != 32) fail("PRIM_LEN")
        val out = ByteArray(32)
        // An all-zero shared secret, as from a low-order public key, is rejected.
        if (sodium.scalarmult(out, sk, pk) != 0 || isZero(out)) fail("DH_ZERO")
        return out
    }

    /** Fixed scalar used by [x25519PubOk], derived on first use. */
    private val X_CHECK_SCALAR: ByteArray by lazy { H(L("NC2/x25519-check")) }

    /**
     * Returns a copy so callers cannot alter the cached scalar.
     */
    fun xCheckScalar(): ByteArray = X_CHECK_SCALAR.copyOf()

    /**
     * A 32-byte X25519 public key in range whose shared secret with a fixed
     * check scalar is nonzero.
     */
    fun x25519PubOk(pk: ByteArray): Boolean {
        // A set top bit or a value of at least 2^255 - 19 is a non-canonical encoding, so it is
        // rejected rather than reduced.
        if (pk.size != 32 || (pk[31].toInt() and 0x80) != 0) return false
        if (leInt(pk) >= P25519) return false
        val out = ByteArray(32)
        // A nonzero result with the fixed scalar rules out low-order points.
        return sodium.scalarmult(out, X_CHECK_SCALAR, pk) == 0 && !isZero(out)
    }

    // ── Ed25519 ────────────────────────────────────────────────────────────

    /** pk ‖ sk(64) from a 32-byte seed. */
    fun edKeypair(seed: ByteArray): Pair<ByteArray, ByteArray> {
        if (seed.size != 32) fail("PRIM_LEN")
        val pk = ByteArray(32); val sk = ByteArray(64)
        check(sodium.signSeedKeypair(pk, sk, seed) == 0) { "seed_keypair failed" }
        return pk to sk
    }

    fun edPub(seed: ByteArray): ByteArray {
        val (pk, sk) = edKeypair(seed)
        // Only the public key is needed, so the expanded secret is wiped.
        sodium.memzero(sk)
        return pk
    }

    fun sign(seed: ByteArray, msg: ByteArray): ByteArray {
        val (_, sk) = edKeypair(seed)
        val sig = ByteArray(64)
        try {
            check(sodium.signDetached(sig, msg, sk) == 0) { "sign failed" }
        } finally {
            // Wiped even if signing throws.
            sodium.memzero(sk)
        }
        return sig
    }

    /** Strict Ed25519 verify: pk must be a valid point, sig[32:] a scalar < L,
     *  sig[:32] (R) a valid point. */
    fun verify(pk: ByteArray, msg: ByteArray, sig: ByteArray): Boolean {
        if (pk.size != 32 || sig.size != 64) return false
        if (!edPointOk(pk)) return false
        // Requiring S < L rejects the malleable S + L form of a valid signature.
        if (leInt(sig.copyOfRange(32, 64)) >= ORD_L) return false
        if (!edPointOk(sig.copyOfRange(0, 32))) return false
        return sodium.verifyDetached(sig, msg, pk) == 0
    }

    /** A 32-byte value that libsodium accepts as a valid Ed25519 point. */
    fun edPointOk(pk: ByteArray): Boolean = pk.size == 32 && sodium.ed25519IsValidPoint(pk)

    // ── misc ───────────────────────────────────────────────────────────────

    fun ctEq(a: ByteArray, b: ByteArray): Boolean {
        // Only the byte comparison is constant-time; a length mismatch returns early.
        if (a.size != b.size) return false
        var acc = 0
        // No early exit, so timing does not depend on where the bytes differ.
        for (i in a.indices) acc = acc or (a[i].toInt() xor b[i].toInt())
        return acc == 0
    }

    /** Best-effort wipe of secret material. */
    fun zero(b: ByteArray?) {
        if (b != null) sodium.memzero(b)
    }

    /** True iff every byte is 0x00. */
    fun isZero(b: ByteArray): Boolean = b.all { it == 0.toByte() }

    // ── bucket padding ─────────────────────────────────────────────────────
    val BUCKETS = intArrayOf(256, 1024, 4096, 16384, 65536)

    fun pad(p: ByteArray): ByteArray {
        for (b in BUCKETS) {
            // The +1 is for the 0x80 marker. For example, 255 bytes fit the 256 bucket, 256 bytes
            // go to 1024, and 65535 is the largest payload.
            if (p.size + 1 <= b) {
                val out = ByteArray(b)
                p.copyInto(out)
                out[p.size] = 0x80.toByte()
                return out
            }
        }
        // fail never returns, so this is the only path past the loop.
        fail("PAYLOAD_TOO_LARGE")
    }

    fun unpad(p: ByteArray): ByteArray {
        if (p.size !in BUCKETS) fail("PAD_INVALID")
        var i = p.size - 1
        // Skips the zero fill; the first nonzero byte from the end must be the 0x80 marker.
        while (i >= 0 && p[i] == 0.toByte()) i--
        if (i < 0 || p[i] != 0x80.toByte()) fail("PAD_INVALID")
        // The payload may itself end in zeros, since the marker sits after it.
        return p.copyOfRange(0, i)
    }

    // ── helpers ────────────────────────────────────────────────────────────
    private val P25519 = (BigInteger.ONE.shiftLeft(255)).subtract(BigInteger.valueOf(19))
    private val ORD_L = (BigInteger.ONE.shiftLeft(252)).add(BigInteger("27742317777372353535851937790883648493"))
    /**
     * Little-endian: the bytes are reversed, then read as an unsigned magnitude.
     */
    private fun leInt(b: ByteArray): BigInteger = BigInteger(1, b.reversedArray())
}
