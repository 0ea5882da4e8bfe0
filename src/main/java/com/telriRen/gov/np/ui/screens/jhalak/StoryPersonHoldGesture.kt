/*
 * Suspends until the press is released or cancelled, then clears the held flag; the press offset
 * is ignored.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private suspend fun storyPersonHoldGesture(
    scope: PressGestureScope,
    @Suppress("UNUSED_PARAMETER") offset: Offset,
    held: MutableState<Boolean>,
) {
    scope.tryAwaitRelease()
    held.value = false
}
