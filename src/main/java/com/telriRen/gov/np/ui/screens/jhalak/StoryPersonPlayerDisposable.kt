/*
 * On disposal, detaches the listener and then releases the player, which cannot be used after
 * that.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class StoryPersonPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: StoryPersonPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
