/*
 * Holds one header heads entry: user uid, u64 version, 32-byte hash.
 */
package com.telriRen.gov.np.core.nc2

class Head(val user: String, val ver: Long, val hash: ByteArray)
