/*
 * Runs an endless pointer loop for the reaction tray, reading events in the Initial pass so it
 * sees them before child handlers, keeping the hovered index in shared state and reporting the
 * chosen reaction key through a callback.
 */
package com.telriRen.gov.np.ui.components

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import com.telriRen.gov.np.ui.chat.ReactionKind

// Follows a press dragged across the open reaction tray: the reaction under the
// finger is hovered, and lifting the finger over one picks it.
private suspend fun AwaitPointerEventScope.awaitReactionPointer(
    view: View,
    openNow: State<Boolean>,
    kinds: List<ReactionKind>,
    hovered: MutableState<Int?>,
    indexAt: (Float, Float) -> Int?,
    choose: (String) -> Unit,
) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // While the tray is closed, every event is skipped, so nothing is hovered or chosen.
        if (!openNow.value) continue
        val change = event.changes.firstOrNull() ?: continue
        when {
            change.pressed -> {
                val idx = indexAt(change.position.x, change.position.y)
                // The haptic tick fires only when the hover moves onto a different reaction, not
                // while it stays put or leaves them all.
                if (idx != hovered.value) {
                    hovered.value = idx
                    if (idx != null) view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
                // The first down of a press is left unconsumed, and only later moves are consumed.
                if (change.previousPressed) change.consume()
            }
            // A release picks the hovered reaction if there is one, and it clears the hover either
            // way.
            change.previousPressed -> {
                val chosen = hovered.value
                if (chosen != null) {
                    choose(kinds[chosen].key)
                }
                hovered.value = null
            }
        }
    }
}
