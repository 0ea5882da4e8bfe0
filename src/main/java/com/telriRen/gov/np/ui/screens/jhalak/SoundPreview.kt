package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

import com.telriRen.gov.np.core.jhalak.JhalakApi

/**
 * Plays sound audio URLs (previewUrl first, falling back to audioUrl).
 * Progress is updated through [tick].
 */
class SoundPreview(private val player: ExoPlayer) {
    /**
     * Id of the sound currently playing, or null when idle.
     */
    var playingId: String? by mutableStateOf(null)
        private set

    /** 0f..1f (position / duration) for the currently playing sound. */
    var progress: Float by mutableFloatStateOf(0f)
        private set

    /**
     * Play a sound preview, or stop it if it is already playing. [full] plays
     * the complete audio instead of the preview clip.
     */
    fun toggle(s: JhalakApi.Sound, full: Boolean = false) {
        // Toggling the sound that is already playing stops it instead of restarting it.
        if (playingId == s.id) { stop(); return }
        // With full, previewUrl is skipped. If no URL is usable, this returns early and any
        // current playback continues unchanged.
        val url = (if (full) null else s.previewUrl) ?: s.audioUrl ?: return
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
        playingId = s.id
        progress = 0f
    }

    fun stop() {
        player.pause()
        playingId = null
        progress = 0f
    }

    /** Called by the player listener when playback reaches STATE_ENDED; clears
     *  the playing state so the next toggle plays the sound again. */
    internal fun ended() {
        playingId = null
        progress = 0f
    }

    /** Updates [progress] from the player's current position while something
     *  is playing. */
    internal fun tick() {
        if (playingId == null) return
        val dur = player.duration
        // Duration is non-positive until it is known, so progress stays 0. For example, position
        // 15000 of 60000 ms gives 0.25.
        progress = if (dur > 0) (player.currentPosition.toFloat() / dur).coerceIn(0f, 1f) else 0f
    }
}
