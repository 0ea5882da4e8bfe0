/*
 * Wraps the step, idBack and finished states as a no-argument callback that passes all three to
 * advance on each call.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class IdentityFlowAdvance1(
    private val step: MutableIntState,
    private val idBack: MutableState<Boolean>,
    private val finished: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = advance(step, idBack, finished)
}
