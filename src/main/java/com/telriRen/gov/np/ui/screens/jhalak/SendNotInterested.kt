/*
 * Sends not-interested feedback for the current video, tagged as clip plus its id.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.jhalak.JhalakApi

internal suspend fun sendNotInterested(state: MutableState<JhalakApi.Video>) {
    // Any failure is caught and dropped, so callers never see errors.
    runCatching { RecsApi.feedback("not_interested", "clip:${state.value.id}") }
}
