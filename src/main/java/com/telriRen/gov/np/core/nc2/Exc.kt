package com.telriRen.gov.np.core.nc2

/**
 * Decode rejects a reason outside 1..5, and rejects reason 5 unless ckind is 4.
 */
class Exc(val id: ByteArray, val reason: Int)   // reason 1..5; 5 (not_addressed) only in self
