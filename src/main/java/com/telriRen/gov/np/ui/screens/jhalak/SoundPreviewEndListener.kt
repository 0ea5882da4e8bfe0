package com.telriRen.gov.np.ui.screens.jhalak

import androidx.media3.common.Player

/**
 * ExoPlayer listener: when playback ends, clears the preview's playing state.
 */
internal class SoundPreviewEndListener(private val preview: SoundPreview) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Only STATE_ENDED matters; other states leave the playing state unchanged.
        if (state == Player.STATE_ENDED) preview.ended()
    }
}
