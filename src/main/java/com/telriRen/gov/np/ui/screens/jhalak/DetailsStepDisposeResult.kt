/*
 * Frees the optional ExoPlayer when its DisposableEffect leaves composition; a null player makes
 * disposal a no-op.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class DetailsStepDisposeResult(
    private val player: ExoPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        player?.release()
    }
}
