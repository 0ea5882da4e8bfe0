/*
 * Shows the comments switch label, which always offers the opposite of the video's current flag.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.jhalak.JhalakApi

@Composable
internal fun CommentsToggleLabel(state: MutableState<JhalakApi.Video>) {
    // For example, a video with comments enabled reads "Turn comments off".
    Text(if (state.value.comments_enabled) "Turn comments off" else "Turn comments on")
}
