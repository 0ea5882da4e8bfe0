/*
 * Groups a device id with an spkId and spkPub bytes as read-only properties.
 */
package com.telriRen.gov.np.core.nc2

class WrapTarget(val dev: ByteArray, val spkId: Long, val spkPub: ByteArray)
