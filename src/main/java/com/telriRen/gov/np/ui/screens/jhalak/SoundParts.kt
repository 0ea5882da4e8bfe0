package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telriRen.gov.np.core.jhalak.JhalakApi
import com.telriRen.gov.np.core.jhalak.JhalakPlayer
import kotlinx.coroutines.delay

// Pieces of the sound page and the sound lists: the preview player, cover, save toggle, chips and grid cells.

/** One preview player for the page: released when the page leaves, its progress ticked while it plays. */
@Composable
fun rememberSoundPreview(): SoundPreview {
    val ctx = LocalContext.current
    val player = remember { JhalakPlayer.create(ctx, false) }
    val preview = remember(player) { SoundPreview(player) }
    DisposableEffect(player) {
        val listener = SoundPreviewEndListener(preview)
        player.addListener(listener)
        onDispose { SoundPlayerDisposable(player, listener).dispose() }
    }
    LaunchedEffect(preview) {
        while (true) { preview.tick(); delay(200) }
    }
    return preview
}

/** A sound's square cover: a dark gradient with a note, with [overlay] (e.g. the preview button) on top. */
@Composable
internal fun SoundCover(sound: JhalakApi.Sound, size: Dp, corner: Dp, overlay: (@Composable BoxScope.() -> Unit)? = null) {
    Box(
        Modifier.size(size).clip(RoundedCornerShape(corner))
            .background(Brush.linearGradient(listOf(Jx.green, Jx.darkCard))),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.MusicNote, sound.title, tint = Jx.onDark2, modifier = Modifier.size(size / 2.5f))
        overlay?.invoke(this)
    }
}

/** Round play / pause button with the preview's progress drawn as a ring. */
@Composable
internal fun PreviewButton(playing: Boolean, progress: Float, size: Dp, onClick: () -> Unit) {
    Box(Modifier.size(size).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center) {
        if (playing) CircularProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxSize(), color = Jx.accent, strokeWidth = 2.dp)
        Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing) "Stop preview" else "Play preview",
            tint = Color.White, modifier = Modifier.size(size / 2))
    }
}

/** Save / saved toggle for a sound; a failed save is reported through [onNote]. */
@Composable
internal fun SaveToggle(sound: JhalakApi.Sound, onNote: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val saved = SoundSaves.isSaved(sound)
    Spacer(Modifier.width(8.dp))
    TextButton(onClick = { SoundSaves.toggle(scope, sound, onNote) }) {
        Icon(if (saved) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder, null, tint = if (saved) Jx.accent else Jx.onDark)
        Spacer(Modifier.width(4.dp))
        Text(if (saved) "Saved" else "Save", color = if (saved) Jx.accent else Jx.onDark)
    }
}

/** The label of the sound page's main button. */
@Composable
internal fun soundActionLabel() {
    Text("Use this sound")
}

/** The category and mood chips of a sound (inside a flow row). */
@Composable
internal fun soundTagChips(sound: JhalakApi.Sound) {
    (listOfNotNull(sound.category) + sound.moods).forEach { t ->
        Text(t, color = Jx.onDark, fontSize = 12.sp,
            modifier = Modifier.clip(RoundedCornerShape(50)).background(Jx.darkCard).padding(horizontal = 10.dp, vertical = 4.dp))
    }
}

/** A licence as shown on the sound page; an unstated one says so. */
internal fun licenseLabel(license: String?): String = license?.trim()?.takeIf { it.isNotEmpty() } ?: "Not stated"

/** Text field colours for the dark sound dialogs. */
@Composable
internal fun darkFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Jx.onDark, unfocusedTextColor = Jx.onDark,
    focusedBorderColor = Jx.accent, unfocusedBorderColor = Jx.darkLine,
    focusedLabelColor = Jx.accent, unfocusedLabelColor = Jx.onDark2, cursorColor = Jx.accent,
)

/** Tapping a video of a sound's grid: the preview stops, then the video opens where its kind plays. */
internal fun SoundItemClickAction(preview: SoundPreview, video: JhalakApi.Video, items: List<JhalakApi.Video>): () -> Unit = {
    preview.stop()
    openGridVideo(video, items)
}

/** Opens [video]: a clip among the grid's clips (starting at it), anything else through OpenVideoAction. */
private fun openGridVideo(video: JhalakApi.Video, items: List<JhalakApi.Video>) {
    if (video.kind == "clip" && video.isReady) {
        val clips = items.filter { it.kind == "clip" }
        JhalakNav.push(JRoute.Clips(video.id, clips.dropWhile { it.id != video.id }))
    } else OpenVideoAction(video)()
}

/** A 9:16 grid cell of a video using a sound; [onPause] stops any preview before the video opens. */
@Composable
internal fun VideoGridThumbPauseAware(video: JhalakApi.Video, items: List<JhalakApi.Video>, radius: Dp, onPause: () -> Unit) {
    Box(
        Modifier.aspectRatio(9f / 16f).clip(RoundedCornerShape(radius)).background(Jx.darkCard)
            .clickable { onPause(); openGridVideo(video, items) },
    ) {
        (video.posterUrl ?: video.photoUrl)?.let {
            AsyncImage(model = it, contentDescription = video.title, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        }
        Text(video.title, color = Color.White, fontSize = 11.sp, maxLines = 2,
            modifier = Modifier.align(Alignment.TopStart).padding(6.dp))
        Box(Modifier.align(Alignment.BottomStart).padding(6.dp)) { EngagementCounts(video, true) }
    }
}

/** The note under an empty sound grid. */
@Composable
internal fun EmptySoundFooter() {
    Text("No videos use this sound yet. Be the first.", color = Jx.onDark2, fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().padding(24.dp))
}
