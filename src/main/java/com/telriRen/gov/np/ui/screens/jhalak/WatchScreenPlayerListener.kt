package com.telriRen.gov.np.ui.screens.jhalak

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Reacts to player events: the first frame, play/pause, end-of-video, and errors.
 *
 * @param firstFrameState holds whether the first video frame is on screen.
 * @param counted set once we've counted a view for this video.
 * @param scope screen coroutine scope, for async work.
 * @param endedState holds whether playback has ended.
 * @param id the video's id.
 * @param videoState holds the current video.
 * @param refetched set once we've re-fetched the video after a playback error.
 * @param player the ExoPlayer instance.
 * @param errorState holds the player error message, if any.
 */
internal class WatchScreenPlayerListener(
    private val firstFrameState: androidx.compose.runtime.MutableState<Boolean>,
    private val counted: Ref.BooleanRef,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val endedState: androidx.compose.runtime.MutableState<Boolean>,
    private val id: String,
    private val videoState: androidx.compose.runtime.MutableState<JhalakApi.Video?>,
    private val refetched: Ref.BooleanRef,
    private val player: ExoPlayer,
    private val errorState: androidx.compose.runtime.MutableState<String?>
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        firstFrameState.value = true
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // PiP eligibility tracks every play/pause change, not just the first.
        JhalakPip.eligible = isPlaying
        // Playing again after the end clears the ended flag, so a replay drops the ended state.
        if (isPlaying) endedState.value = false
        if (isPlaying && !counted.element) {
            // The flag is set before the launch, so a quick pause and resume cannot count twice. A
            // failed view call is not retried.
            counted.element = true
            // Count a view once and take the view count from the response.
            scope.launch {
                runCatching { JhalakApi.view(id) }.onSuccess { r ->
                    videoState.value =
                        videoState.value?.let {
                            // Only the view count changes. If the video was cleared meanwhile, it
                            // stays null.
                            it.copy(
                                counts = it.counts.copy(views = r.views)
                            )
                        }
                }
            }
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) endedState.value = true
    }

    override fun onPlayerError(e: PlaybackException) {
        // A second error shows the fixed message and never re-fetches again.
        if (refetched.element) {
            errorState.value = "Playback failed. Check your connection and try again."
            return
        }
        // Re-fetch the video once and resume from the current position.
        refetched.element = true
        // The position is read now, before the async fetch, so playback resumes where it failed.
        val pos = player.currentPosition
        scope.launch {
            // A failure whose exception has no message sets the error to null, so nothing is
            // shown.
            runCatching { JhalakApi.video(id) }.onSuccess { full ->
                videoState.value = full
                // Without an HLS URL the video is updated but the player is left as it is, and no
                // error is set.
                full.hlsUrl?.let {
                    player.setMediaItem(
                        MediaItem
                            .Builder()
                            .setUri(it)
                            .setMimeType(MimeTypes.APPLICATION_M3U8)
                            .build(),
                        pos
                    )
                    // The item must be prepared again after setMediaItem. playWhenReady then
                    // resumes playback.
                    player.prepare()
                    player.playWhenReady = true
                }
            }.onFailure { errorState.value = it.message }
        }
    }
}
