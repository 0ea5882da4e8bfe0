/*
 * Watches player state and, when playback ends, calls storyPersonNext with the callback, index and
 * story list it was built with.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

import com.telriRen.gov.np.core.jhalak.JhalakApi

class StoryPersonPlayerListener(
    private val onNextPerson: () -> Unit,
    private val index: MutableIntState,
    private val stories: MutableState<List<JhalakApi.Video>>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Other states, such as buffering or ready, are ignored.
        if (state == Player.STATE_ENDED) storyPersonNext(onNextPerson, index, stories)
    }
}
