/*
 * Renders one of the user's videos in a lazy list, reading it by index and giving MineRow three
 * actions built from it.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.jhalak.JhalakApi

@Composable
private fun LazyItemScope.VideoItemContent(
    index: Int,
    items: List<JhalakApi.Video>,
    editing: MutableState<JhalakApi.Video?>,
    deleting: MutableState<JhalakApi.Video?>
) {
    val v = items[index]
    // The second and third actions receive the editing and deleting states, each holding a video
    // or null.
    MineRow(v, VideoAction1(v), VideoAction2(v, editing), VideoAction3(v, deleting))
}
