package com.telriRen.gov.np.ui.chat

sealed interface RxShape {
    /**
     * SvgPath keeps its path data as a raw string that nothing here parses or checks.
     */
    data class SvgPath(val pathData: String) : RxShape
    data class Circle(val cx: Float, val cy: Float, val r: Float) : RxShape
    data class Oval(val cx: Float, val cy: Float, val rx: Float, val ry: Float) : RxShape
}
