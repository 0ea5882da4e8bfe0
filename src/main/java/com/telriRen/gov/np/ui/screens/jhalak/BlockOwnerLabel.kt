/*
 * Shows a block-action label naming the video owner's handle, redrawing whenever the shared video
 * state changes.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.jhalak.JhalakApi

@Composable
internal fun BlockOwnerLabel(state: MutableState<JhalakApi.Video>) {
    Text("Block ${state.value.owner.handleText}")
}
