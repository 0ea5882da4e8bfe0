/*
 * Immutable record of a removal's version, timestamp and watermark sequence.
 */
package com.telriRen.gov.np.core.nc2

class Removal(val ver: Long, val ts: Long, val watermarkSeq: Long)
