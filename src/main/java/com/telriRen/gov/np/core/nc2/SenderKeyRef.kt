/*
 * Holds an immutable skid byte array together with a Long i.
 */
package com.telriRen.gov.np.core.nc2

class SenderKeyRef(val skid: ByteArray, val i: Long)
