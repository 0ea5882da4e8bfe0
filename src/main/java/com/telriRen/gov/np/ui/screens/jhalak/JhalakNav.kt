package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Minimal local back stack for the Jhalak routes; Home always stays at the
 * bottom.
 */
object JhalakNav {
    val stack = mutableStateListOf<JRoute>(JRoute.Home)
    /**
     * Falls back to Home if the public stack has been emptied from outside.
     */
    val top: JRoute get() = stack.lastOrNull() ?: JRoute.Home

    fun push(r: JRoute) { stack.add(r) }
    /**
     * Replace the top route so that in-place switches don't grow the stack;
     * Home is never replaced.
     */
    fun replace(r: JRoute) {
        // On a Home-only stack this pushes instead, so Home stays at the bottom.
        if (stack.size > 1) stack.removeAt(stack.lastIndex)
        stack.add(r)
    }
    /** Returns true when consumed (a local screen was popped). */
    fun pop(): Boolean {
        // False means nothing was popped, so the caller should handle back itself.
        if (stack.size <= 1) return false
        stack.removeAt(stack.lastIndex)
        return true
    }
    /** Clears back to Home, optionally pushing [r] on top. */
    fun reset(r: JRoute? = null) {
        stack.clear(); stack.add(JRoute.Home); if (r != null) stack.add(r)
    }
}
