/*
 * Lets an ExoPlayer serve as a Compose disposable result, so the player is released when the
 * effect is disposed.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposable(
    private val player: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() = player.release()
}
