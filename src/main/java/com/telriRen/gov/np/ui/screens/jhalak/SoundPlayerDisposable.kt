package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Cleanup for the preview's ExoPlayer; removes the end-of-playback
 *  listener and releases the player. */
internal class SoundPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: SoundPreviewEndListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Remove the listener before release; the player must not be used after release().
        player.removeListener(listener)
        player.release()
    }
}
