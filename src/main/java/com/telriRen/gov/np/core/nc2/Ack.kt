/*
 * Holds an acknowledgement's id, optional hw bytes and hwOk flag.
 */
package com.telriRen.gov.np.core.nc2

class Ack(val id: String, val hw: ByteArray?, val hwOk: Boolean)
