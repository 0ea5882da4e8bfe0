/*
 * JNA binding for one native Ed25519 point-validity check returning int.
 */
package com.telriRen.gov.np.core.nc2

import com.sun.jna.Library

interface Ed25519Core : Library {
    fun crypto_core_ed25519_is_valid_point(p: ByteArray): Int
}
