package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi

/** Mark a posted video as the one being edited. */
private class SetEditingAction(
    private val video: JhalakApi.Video,
    private val editing: MutableState<JhalakApi.Video?>,
) : () -> Unit {
    override fun invoke() {
        // Only records the video; observers of this state react to it.
        editing.value = video
    }
}
