package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.telriRen.gov.np.core.jhalak.JhalakApi
import com.telriRen.gov.np.core.jhalak.JhalakPlayer
import kotlinx.coroutines.delay
import kotlin.math.abs

/**
 * Trim editor for a sound draft: a draggable start/end range over the clip,
 * plus a play/stop button that previews only the selected range.
 */
@Composable
private fun TrimStep(
    d: JhalakApi.SoundDraft,
    start: Long,
    end: Long,
    minMs: Long,
    maxMs: Long,
    onChange: (Long, Long) -> Unit,
) {
    val context = LocalContext.current
    // Clamped to at least 1 so the millisecond-to-pixel divisions below never divide by zero when
    // the draft reports no duration.
    val dur = d.duration_ms.coerceAtLeast(1L)
    val player = remember(d.id) {
        JhalakPlayer.create(context, true).apply { repeatMode = Player.REPEAT_MODE_OFF }
    }
    var playing by remember { mutableStateOf(false) }
    // Current playback position while previewing; -1 when stopped.
    var pos by remember { mutableLongStateOf(-1L) }
    // The player is recreated for each draft id, so keying on the player releases the old instance
    // whenever the draft changes.
    DisposableEffect(player) { onDispose { player.release() } }
    LaunchedEffect(d.id) {
        val audioUrl = d.audioUrl
        if (audioUrl != null) {
            player.setMediaItem(MediaItem.fromUri(audioUrl))
            player.prepare()
        }
    }
    // The polling loop is keyed only on `playing`, so this lets it see end-handle moves made
    // during playback without restarting the preview.
    val curEnd by rememberUpdatedState(end)
    // Plays from the start handle and stops once the end handle (or the end of the media) is reached.
    LaunchedEffect(playing) {
        if (!playing) {
            player.pause()
            pos = -1L
            return@LaunchedEffect
        }
        // Reads `start` once when playback begins, so moving the start handle mid-preview does not
        // reseek.
        player.seekTo(start)
        player.play()
        while (playing) {
            pos = player.currentPosition
            // The end check covers a selection ending at the clip end, where the position may stop
            // short of `curEnd`.
            if (pos >= curEnd || player.playbackState == Player.STATE_ENDED) {
                playing = false
                break
            }
            delay(50L)
        }
    }

    Text(
        "Trim",
        color = Jx.onDark,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 10.dp),
    )
    // Integer division truncates, so minMs = 1500 shows "1 s" and maxMs = 90000 shows "1 min".
    Text(
        "Drag the handles to choose the part to share (${minMs / 1000} s to ${maxMs / 60000} min).",
        color = Jx.onDark2,
        fontSize = 12.sp,
    )

    // The pointer block is keyed only on id and limits, so its lambdas would otherwise keep the
    // start and end from when it was created.
    val latestStart by rememberUpdatedState(start)
    val latestEnd by rememberUpdatedState(end)
    // 0 = start handle, 1 = end handle.
    var which by remember { mutableIntStateOf(0) }
    // Keeps the unsnapped float position so small drag steps add up instead of being lost to the
    // 100 ms rounding.
    var dragMs by remember { mutableFloatStateOf(0f) }
    Canvas(
        Modifier.fillMaxWidth().height(84.dp).padding(vertical = 8.dp)
            .pointerInput(d.id, minMs, maxMs) {
                detectDragGestures(
                    onDragStart = { offset ->
                        val startX = latestStart / dur.toFloat() * size.width
                        val endX = latestEnd / dur.toFloat() * size.width
                        // Latch onto whichever handle is closer to the touch.
                        which = if (abs(offset.x - startX) <= abs(offset.x - endX)) 0 else 1
                        dragMs = (if (which == 0) latestStart else latestEnd).toFloat()
                        if (playing) playing = false
                    },
                    onDrag = { change, amount ->
                        change.consume()
                        dragMs += amount.x / size.width * dur
                        // Snap to 100 ms steps within the clip.
                        val ms = (dragMs.toLong() / 100 * 100).coerceIn(0L, dur)
                        if (which == 0) {
                            // Keeps the selection length between minMs and maxMs. With end =
                            // 30000, minMs = 1000 and maxMs = 60000, start may range from 0 to
                            // 29000.
                            onChange(
                                ms.coerceIn(
                                    (latestEnd - maxMs).coerceAtLeast(0L),
                                    (latestEnd - minMs).coerceAtLeast(0L),
                                ),
                                latestEnd,
                            )
                        } else {
                            // Both bounds are capped at the clip length. With start = 5000, minMs
                            // = 1000, maxMs = 60000 and dur = 20000, end may range from 6000 to
                            // 20000.
                            val newEnd = ms.coerceIn(
                                (latestStart + minMs).coerceAtMost(dur),
                                (latestStart + maxMs).coerceAtMost(dur),
                            )
                            onChange(latestStart, newEnd)
                        }
                    },
                )
            },
    ) {
        val w = size.width
        // For example, start = 5000 of dur = 20000 on a 400 px canvas gives x = 100.
        val startX = start / dur.toFloat() * w
        val endX = end / dur.toFloat() * w
        drawRect(Color.White.copy(alpha = 0.08f))
        drawRect(
            Color.White.copy(alpha = 0.25f),
            topLeft = Offset(startX, 0f),
            size = Size(endX - startX, size.height),
        )
        // A negative position means stopped, so the playhead is hidden.
        if (pos >= 0L) {
            val x = pos / dur.toFloat() * w
            drawLine(Color.White, Offset(x, 0f), Offset(x, size.height), 2f)
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape)
                .background(Jx.darkCard)
                .clickable { playing = !playing },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                if (playing) "Stop preview" else "Preview selection",
                tint = Color.White,
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(
            "${fmtDuration(start)} \u2013 ${fmtDuration(end)}  \u00b7  ${fmtDuration(end - start)} of ${fmtDuration(dur)}",
            color = Jx.onDark2,
            fontSize = 12.5.sp,
        )
    }
}
