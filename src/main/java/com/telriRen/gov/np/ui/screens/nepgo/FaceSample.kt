package com.telriRen.gov.np.ui.screens.nepgo

// One analyzed frame. cx/cy are the midpoint between the eyes and `eyes` the eye distance,
// in the frame's frameW x frameH coordinates.
data class FaceSample(
    val faces: Int,
    val cx: Float,
    val cy: Float,
    val eyes: Float,
    val frameW: Int,
    val frameH: Int,
    val atMs: Long,
)
