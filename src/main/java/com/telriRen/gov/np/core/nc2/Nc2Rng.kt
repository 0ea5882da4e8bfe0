package com.telriRen.gov.np.core.nc2

/** Source of random bytes. */
fun interface Nc2Rng {
  /** Returns `n` random bytes. */
  fun random(n: Int): ByteArray
}
