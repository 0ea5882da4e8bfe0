package com.telriRen.gov.np.core.nc2

import kotlin.text.Charsets

class Nc2DeviceKeyStore(private val db: Nc2StateDb) {

    companion object {
        const val T_DEVICE = "device"
        const val T_SPK = "spk_secrets"
        private val K_DSK = "dsk".toByteArray(Charsets.UTF_8)
        private val K_PLATFORM = "platform".toByteArray(Charsets.UTF_8)

        /** SPK secrets are kept this long (30 days) past their expiry. */
        const val SPK_RETAIN_MS = 2_592_000_000L
    }

    /**
     * The device keys, [KeyRead.NotFound] when no device seed is stored, or the read error.
     * [createIfAbsent] mints a fresh identity only on [KeyRead.NotFound].
     */
    fun load(): KeyRead<DeviceKeys> {
        val dskRead = db.get(T_DEVICE, K_DSK)
        val dskSeed = when (dskRead) {
            is KeyRead.Value -> dskRead.value
            // A missing seed alone means no identity. A stored platform without a seed still
            // returns NotFound.
            KeyRead.NotFound -> return KeyRead.NotFound
            is KeyRead.Error -> return dskRead
        }
        val platform: Byte = when (val p = db.get(T_DEVICE, K_PLATFORM)) {
            is KeyRead.Value -> p.value[0]
            KeyRead.NotFound -> 2 // default when no platform tag is stored
            is KeyRead.Error -> return p
        }
        val keys = DeviceKeys(dskSeed, platform.toInt())
        for (kb in db.keys(T_SPK)) {
            when (val v = db.get(T_SPK, kb)) {
                is KeyRead.Value -> {
                    // Entries are keyed by spkId, so a later entry with the same id replaces an
                    // earlier one.
                    val s = decodeSpk(v.value); keys.spks[s.spkId] = s
                }
                // Missing or unreadable SPK entries are skipped rather than failing the load.
                KeyRead.NotFound, is KeyRead.Error -> Unit
            }
        }
        return KeyRead.Value(keys)
    }

    /**
     * Returns the stored keys, minting a fresh identity only when none are stored;
     * a read error throws instead of minting.
     */
    fun createIfAbsent(platform: Int = 2): DeviceKeys {
        when (val r = load()) {
            is KeyRead.Value -> return r.value
            is KeyRead.Error -> throw IllegalStateException("NC2 device keys unreadable; refusing to mint", r.cause)
            KeyRead.NotFound -> Unit
        }
        val dk = DeviceKeys.generate(platform)
        // The platform tag is written before the seed. Until the seed is stored, load still
        // returns NotFound, so an interrupted mint is retried rather than half-loaded.
        db.put(T_DEVICE, K_PLATFORM, byteArrayOf(platform.toByte()))
        db.put(T_DEVICE, K_DSK, dk.dskSeed)
        return dk
    }

    private fun encodeSpk(s: SPK): ByteArray =
        ByteWriter().u32(s.spkId).fixed(s.sk, 32).fixed(s.pub, 32).u64(s.exp).fixed(s.sig, 64).done()

    private fun decodeSpk(b: ByteArray): SPK {
        val r = ByteReader(b); val s = SPK(r.u32(), r.take(32), r.take(32), r.u64(), r.take(64)); r.done(); return s
    }

    /**
     * Stores [s] as the current SPK secret, re-storing every other SPK secret held in [dk] first.
     */
    fun putCurrentSpk(dk: DeviceKeys, s: SPK) {
        for ((id, old) in dk.spks) {
            // Every other SPK is rewritten before the current one, and the current SPK is always
            // the last write.
            if (id != s.spkId) db.put(T_SPK, Codec.u32(id), encodeSpk(old))
        }
        db.put(T_SPK, Codec.u32(s.spkId), encodeSpk(s))
    }

    /** Deletes and zeroes SPK secrets whose expiry plus [SPK_RETAIN_MS] has passed. */
    fun pruneSpks(dk: DeviceKeys, nowMs: Long) {
        // filter builds a separate list, so removing from dk.spks inside the loop is allowed. An
        // SPK with exp = 1000 is pruned once nowMs >= 2592001000.
        for (spk in dk.spks.values.filter { it.exp + SPK_RETAIN_MS <= nowMs }) {
            db.delete(T_SPK, Codec.u32(spk.spkId))
            Prim.zero(spk.sk)
            dk.spks.remove(spk.spkId)
        }
    }
}
