package com.telriRen.gov.np.ui.screens.jhalak

import androidx.media3.effect.RgbMatrix
import com.telriRen.gov.np.core.jhalak.JhalakApi
import com.telriRen.gov.np.core.jhalak.JhalakFilters

/**
 * A Media3 [RgbMatrix] whose 4x4 colour matrix can be swapped live from the
 * UI thread (volatile field → next frame uses it). Starts from the matrix of
 * a default JhalakApi.FilterSpec.
 */
class LiveFilterEffect : RgbMatrix {
    @Volatile
    var matrix: FloatArray = JhalakFilters.glMatrix(JhalakApi.FilterSpec())

    override fun getMatrix(presentationTimeUs: Long, useHdr: Boolean): FloatArray = matrix

    /**
     * Reporting false means Media3 never drops this effect from the chain, even while the matrix
     * changes nothing, so a later swap still applies.
     */
    override fun isNoOp(inputWidth: Int, inputHeight: Int): Boolean = false
}
