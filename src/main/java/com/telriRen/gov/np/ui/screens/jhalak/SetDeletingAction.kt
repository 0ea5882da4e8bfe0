package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi

/** Mark a posted video as the one pending deletion. */
private class SetDeletingAction(
    private val video: JhalakApi.Video,
    private val deleting: MutableState<JhalakApi.Video?>,
) : () -> Unit {
    override fun invoke() {
        // Only records the target; this action deletes nothing itself.
        deleting.value = video
    }
}
