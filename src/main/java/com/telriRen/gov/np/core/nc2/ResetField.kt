/*
 * Pairs a reset intent timestamp with the reset's identifier bytes.
 */
package com.telriRen.gov.np.core.nc2

class ResetField(val intentTs: Long, val resetId: ByteArray)
