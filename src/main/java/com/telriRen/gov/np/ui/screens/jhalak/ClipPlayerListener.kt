/*
 * Marks the first rendered frame in shared state. The first time playback starts, it reports one
 * view to JhalakApi, stores the returned view count in the shared video and passes the updated
 * video to onUpdate.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

import com.telriRen.gov.np.core.jhalak.JhalakApi

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ClipPlayerListener(
    private val firstFrame: MutableState<Boolean>,
    private val counted: Ref.BooleanRef,
    private val scope: CoroutineScope,
    private val video: MutableState<JhalakApi.Video>,
    private val onUpdate: (JhalakApi.Video) -> Unit,
) : Player.Listener {
    override fun onRenderedFirstFrame() { firstFrame.value = true }
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Count the view once, when playback actually starts.
        if (isPlaying && !counted.element) {
            // The flag is set before launching, so a pause and resume during the request cannot
            // count twice. A failed request is dropped and not retried.
            counted.element = true
            scope.launch {
                runCatching { JhalakApi.view(video.value.id) }.onSuccess { r ->
                    video.value = video.value.copy(
                        counts = video.value.counts.copy(views = r.views),
                    )
                    onUpdate(video.value)
                }
            }
        }
    }
}
