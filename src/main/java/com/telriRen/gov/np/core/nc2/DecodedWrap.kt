/*
 * Holds the decoded fields of a wrap, including its SPK id.
 */
package com.telriRen.gov.np.core.nc2

class DecodedWrap(val dev: ByteArray, val spkId: Long, val ePub: ByteArray, val wn: ByteArray, val w: ByteArray)
