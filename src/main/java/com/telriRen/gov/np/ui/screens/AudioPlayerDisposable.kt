package com.telriRen.gov.np.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Releases the active player when the effect is disposed and clears the player state.
 */
internal class AudioPlayerDisposable(
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Release happens before clearing, and the state is then null, so a repeat dispose does
        // nothing.
        playerState.value?.release()
        playerState.value = null
    }
}
