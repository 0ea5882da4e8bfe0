/*
 * Holds the decoded parts of an envelope as separate byte arrays.
 */
package com.telriRen.gov.np.core.nc2

class DecodedEnv(val hdrBytes: ByteArray, val n: ByteArray, val cm: ByteArray, val sig: ByteArray, val ct: ByteArray)
