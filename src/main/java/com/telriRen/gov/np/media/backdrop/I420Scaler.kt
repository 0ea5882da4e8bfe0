package com.telriRen.gov.np.media.backdrop

/** Resamples the I420 frame [src] into the size of [out]. */
fun interface I420Scaler {
    /**
     * The target size comes from out, not from src.
     */
    fun scale(src: I420, out: I420)
}
