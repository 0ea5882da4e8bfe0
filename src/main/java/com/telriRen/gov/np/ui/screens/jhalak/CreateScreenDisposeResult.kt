package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class CreateScreenDisposeResult(
    private val posted: MutableState<Boolean>,
    private val pickedState: MutableState<Picked?>,
) : DisposableEffectResult {
    // Remove the picked file when leaving the screen without posting it.
    override fun dispose() {
        // Nothing happens when no pick exists, and a posted file is kept.
        if (!posted.value) pickedState.value?.file?.delete()
    }
}
