/*
 * The state is read only at dispose time, so whichever player it holds then is the one released; a
 * null value does nothing.
 */
package com.telriRen.gov.np.ui.notes

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Releases the player when the effect is disposed. */
internal class PlayerDisposable(
    private val playerState: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // Any error from release is caught and dropped, so disposal itself does not throw.
        try {
            playerState.value?.release()
        } catch (_: Throwable) {
        }
    }
}
