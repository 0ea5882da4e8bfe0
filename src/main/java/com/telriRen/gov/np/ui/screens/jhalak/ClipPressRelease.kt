/*
 * Suspends until the press ends or is cancelled, then clears held in either case.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

private suspend fun PressGestureScope.awaitPressRelease(held: MutableState<Boolean>) {
    tryAwaitRelease()
    held.value = false
}
