package com.telriRen.gov.np.media.backdrop

/** One I420 frame: full-res Y plus quarter-res U and V planes (tight rows, no
 * row padding). */
class I420(val w: Int, val h: Int) {
    /**
     * Rounds up, so odd sizes keep full chroma: width 641 gives 321.
     */
    val cw = (w + 1) / 2
    val ch = (h + 1) / 2
    val y = ByteArray(w * h)
    val u = ByteArray(cw * ch)
    val v = ByteArray(cw * ch)
}
