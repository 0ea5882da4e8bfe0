/*
 * Fill choices for an RxLayer: a solid color with alpha, a two-color linear or radial gradient, or
 * Current.
 */
package com.telriRen.gov.np.ui.chat

sealed interface RxFill {
    data class Solid(val c: Long, val a: Float = 1f) : RxFill
    data class Linear(val from: Long, val to: Long, val y0: Float, val y1: Float) : RxFill
    data class Radial(val from: Long, val to: Long, val cx: Float, val cy: Float, val r: Float) : RxFill
    data object Current : RxFill
}
