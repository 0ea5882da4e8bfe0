/*
 * Holds the three decoded byte fields of a DecodedHw record.
 */
package com.telriRen.gov.np.core.nc2

class DecodedHw(val ep: ByteArray, val hn: ByteArray, val w: ByteArray)
