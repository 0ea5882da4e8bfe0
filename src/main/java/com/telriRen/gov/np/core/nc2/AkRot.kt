/*
 * Holds akPrev bytes, an integer auth value and a sig byte array.
 */
package com.telriRen.gov.np.core.nc2

class AkRot(val akPrev: ByteArray, val auth: Int, val sig: ByteArray)
