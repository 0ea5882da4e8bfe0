package com.telriRen.gov.np.core.nc2

/** Sealed link: ephemeral public key, nonce, ciphertext and signature. */
class SealedLink(val ePub: ByteArray, val n: ByteArray, val ct: ByteArray, val sigA: ByteArray)
