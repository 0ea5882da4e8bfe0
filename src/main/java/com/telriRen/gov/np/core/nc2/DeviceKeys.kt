/*
 * Holds a device's signing seed and lazily derives its public key and id. It creates SPKs whose
 * id, public key and expiry are signed with the seed. Each new SPK is stored in spks under its id
 * and replaces any earlier SPK with that id.
 */
package com.telriRen.gov.np.core.nc2

/**
 * Device key material: the DSK seed and the SPKs created with it.
 */
class DeviceKeys(val dskSeed: ByteArray, val platform: Int) {
    val dskPub: ByteArray by lazy { Prim.edPub(dskSeed) }
    val id: ByteArray by lazy { Statements.deviceId(dskPub) }
    val spks: MutableMap<Long, SPK> = LinkedHashMap()

    fun newSpk(spkId: Long, nowMs: Long, sk: ByteArray? = null): SPK {
        // A given sk is reused as is; otherwise 32 random bytes are drawn.
        val s = sk ?: Prim.random(32)
        val pub = Prim.x25519Pub(s)
        val exp = nowMs + 1209600000L  // 14 days
        val sig = Prim.sign(dskSeed, SpkOps.spkMsg(id, spkId, pub, exp))
        return SPK(spkId, s, pub, exp, sig).also { spks[spkId] = it }
    }

    fun sign(msg: ByteArray) = Prim.sign(dskSeed, msg)

    companion object {
        fun generate(platform: Int) = DeviceKeys(Prim.random(32), platform)
    }
}
