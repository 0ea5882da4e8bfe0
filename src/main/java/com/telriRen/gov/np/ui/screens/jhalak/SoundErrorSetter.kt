/*
 * Adapts the shared error state into a String callback that overwrites the current error message.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState

private class SoundErrorSetter(
    private val errState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        errState.value = v
    }
}
