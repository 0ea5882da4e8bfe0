/*
 * Public view of a pre-key: device, id, public key and expiry, with no secret key.
 */
package com.telriRen.gov.np.core.nc2

data class SPKRecord(val dev: ByteArray, val spkId: Long, val pub: ByteArray, val exp: Long)
