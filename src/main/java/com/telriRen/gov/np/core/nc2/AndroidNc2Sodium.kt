/*
 * Builds the Android facade: create() sets up the SodiumAndroid binding, initialises libsodium,
 * loads the same native library as Ed25519Core through JNA, and hands both to LazySodiumNc2.
 */
package com.telriRen.gov.np.core.nc2

import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.sun.jna.Native

/** Android facade backed by lazysodium-android. */
class AndroidNc2Sodium private constructor(
    sodium: SodiumAndroid,
    core: Ed25519Core
) : LazySodiumNc2(sodium, core) {

    companion object {
        fun create(): AndroidNc2Sodium {
            val sodium = SodiumAndroid()
            LazySodiumAndroid(sodium)
            // sodium_init returns a negative value on failure, while 0 and 1 both leave the
            // library usable.
            check(sodium.sodium_init() >= 0) { "sodium_init failed" }
            val core = Native.load("sodium", Ed25519Core::class.java)!!
            return AndroidNc2Sodium(sodium, core)
        }
    }
}
