package com.telriRen.gov.np.core.nc2

/**
 * Unknown keeps a received tag and its raw value so they can be carried on.
 */
sealed class Ext(val tag: Int) {
    class ResentOf(val mid: ByteArray, val dseq: Long) : Ext(1)
    class Skipped(val dseqs: List<Long>) : Ext(2)
    /** A tag this client does not know — carried opaquely. */
    class Unknown(tag: Int, val value: ByteArray) : Ext(tag)
}
