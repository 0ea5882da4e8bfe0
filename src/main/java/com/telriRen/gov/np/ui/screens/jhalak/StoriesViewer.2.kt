/*
 * Shows one person's stories full screen, one at a time, and decides when to move on to another
 * person or close. Stories come from the tray entry or, if it has none ready, from a fetch; an
 * index picks the visible story, and next/prev either step within the list or hand off to the
 * caller's person callbacks. A single paused value, built from the hold gesture, typing, open
 * sheets, dialogs and menus, the lifecycle and the active flag, gates both the photo timer and
 * video playback. The player's end-of-playback event, forward taps and the photo timer all lead to
 * the same next step. Views are recorded at most once per story id for as long as the process
 * lives.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import coil.compose.AsyncImage
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.jhalak.JhalakApi
import com.telriRen.gov.np.core.jhalak.JhalakPlayer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/* One person's stories: progress segments, photo/video, hold-to-pause, reply. */
@Composable
internal fun StoryPerson(router: Router, entry: JhalakApi.TrayEntry, active: Boolean, onPrevPerson: () -> Unit, onNextPerson: () -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // Decides between the owner's controls (delete, Seen by) and the viewer's reply bar.
    val isMe = entry.user.user_id == router.userId
    // Keyed by user id, so switching person starts again from that person's tray stories; only
    // stories whose isReady is true are kept. Fetch, report and delete reassign this list later.
    var stories by remember(entry.user.user_id) {
        mutableStateOf(entry.stories.filter { it.isReady })
    }
    // Fetch this person's stories when the tray carried none that are ready.
    LaunchedEffect(entry.user.user_id) {
        // The tray already supplied playable stories, so no fetch is needed.
        if (stories.isNotEmpty()) return@LaunchedEffect
        // Any failure except cancellation skips to the next person. Cancellation is rethrown so
        // that leaving this person (a key change or leaving composition) is not treated as a
        // failed fetch.
        runCatching { JhalakApi.userStories(entry.user.user_id) }
            .onSuccess { resp ->
                stories = resp.stories.filter { it.isReady }
                // Nothing playable here: advance instead of stranding on a spinner.
                if (stories.isEmpty()) onNextPerson()
            }
            .onFailure { if (it is CancellationException) throw it; onNextPerson() }
    }
    // While the list is empty a spinner shows and the function returns early, so the index and
    // everything below are only remembered once stories exist.
    if (stories.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp)
        }
        return
    }
    // Open on the first unseen story; with nothing unseen, on the first one.
    // Keyed per person.
    var index by remember(entry.user.user_id) {
        // Only an explicit false counts as unseen. For example, seen flags [true, false, false]
        // give index 1, while all true gives -1, which takeIf turns into null and so 0.
        val firstUnseen = stories.indexOfFirst { it.viewer.seen == false }.takeIf { it >= 0 }
        mutableIntStateOf(firstUnseen ?: 0)
    }

    fun next() {
        // At the last story, control passes to the caller instead of wrapping around.
        if (index < stories.lastIndex) index++ else onNextPerson()
    }

    fun prev() {
        if (index > 0) index-- else onPrevPerson()
    }

    // Clamping keeps the lookup within the current list.
    val story = stories[index.coerceIn(0, stories.lastIndex)]
    // Each of these flags pauses playback while true. held is set by a long press, typing by the
    // reply bar, and the rest by the sheet, dialogs and menu below.
    var held by remember { mutableStateOf(false) }
    var typing by remember { mutableStateOf(false) }
    var sheet by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var modMenu by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }
    var showBlock by remember { mutableStateOf(false) }
    // False while the app is in the background.
    var resumed by remember { mutableStateOf(true) }
    // Progress of the visible story, 0..1; reset per story.
    var progress by remember(story.id) { mutableFloatStateOf(0f) }
    // active false means this person is not the one currently shown, so nothing plays.
    val paused = held || typing || sheet || confirmDelete || modMenu || showReport || showBlock || !resumed || !active

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so the observer is re-registered if the owner changes, and removed on
    // dispose so it cannot outlive this screen.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                resumed = false
            }
            if (event == Lifecycle.Event.ON_RESUME) {
                resumed = true
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Record one view per story per session.
    LaunchedEffect(story.id, active) {
        // add returns false for an id already in the set, so the view call runs only the first
        // time a story is shown while active. A failed call is swallowed, and the id stays in the
        // set, so it is not retried.
        if (active && seenThisSession.add(story.id)) {
            runCatching { JhalakApi.view(story.id) }
        }
    }

    // One player per person, recreated when the person changes.
    val player = remember(entry.user.user_id) { JhalakPlayer.create(ctx, true) }
    // STATE_ENDED feeds the same next() used by taps. The player is released on dispose, which
    // happens when the person changes or this screen leaves composition.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) next()
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    // A video story loads its HLS stream and prepares it; a video without an hlsUrl loads nothing.
    // A photo stops the player so a previous video does not keep playing behind it.
    LaunchedEffect(story.id) {
        if (!story.isPhoto) {
            story.hlsUrl?.let { url ->
                player.setMediaItem(MediaItem.Builder().setUri(url).setMimeType("application/x-mpegURL").build())
                player.volume = 1f // sound on
                player.prepare()
            }
        } else player.stop()
    }
    // Drive the progress bar; photos also auto-advance after five seconds.
    LaunchedEffect(story.id, paused) {
        if (story.isPhoto) {
            val durationMs = 5000L
            // Resumes from the saved progress. For example, pausing at 0.5 gives elapsed 2500, so
            // 2500 ms remain, counted in 40 ms steps.
            var elapsed = (progress * durationMs).toLong()
            // paused is fixed for each run of this effect. Changing it restarts the effect and
            // cancels the running delay, which is what actually stops this loop.
            while (!paused && elapsed < durationMs) {
                delay(40)
                elapsed += 40L
                progress = elapsed / durationMs.toFloat()
            }
            // Advance only when time ran out, not when the loop was skipped because playback is
            // paused.
            if (!paused && elapsed >= durationMs) next()
        } else {
            // The player follows the same pause state as photos, so holding or opening a dialog
            // also stops the video.
            player.playWhenReady = !paused
            // Video: the bar tracks the player position.
            while (!paused) {
                val dur = player.duration
                // Duration is not positive until the stream's length is known, so no progress is
                // set before then. For example, position 3000 of 12000 gives 0.25.
                if (dur > 0) progress = (player.currentPosition.toFloat() / dur).coerceIn(0f, 1f)
                delay(60)
            }
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (story.isPhoto) {
            story.photoUrl?.let { url ->
                AsyncImage(
                    model = url, contentDescription = story.title,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
                )
            }
        } else {
            PlayerSurface(player, Modifier.fillMaxSize(), false, false)
        }

        // gestures: tap left/right, hold to pause, drag down to close
        Box(
            Modifier.fillMaxSize()
                .pointerInput(story.id) {
                    // Keyed on story id so the handlers restart for each story. onPress waits for
                    // the finger to lift and then clears held, so the long-press pause lasts
                    // exactly as long as the hold.
                    detectTapGestures(
                        onLongPress = { held = true },
                        onPress = {
                            tryAwaitRelease()
                            held = false
                        },
                        onTap = { offset ->
                            when {
                                // While typing, a tap only dismisses the keyboard and does not
                                // navigate.
                                typing -> { focus.clearFocus(); typing = false }
                                // The left 30% goes back. On a 1000 px wide screen, a tap at x=250
                                // goes to the previous story and a tap at x=300 goes to the next.
                                offset.x < size.width * 0.3f -> prev()
                                else -> next()
                            }
                        },
                    )
                }
                .pointerInput(Unit) {
                    // Sums the vertical movement in pixels over one drag. Upward movement
                    // subtracts, so only a net downward drag of more than 160 px closes the
                    // viewer.
                    var drag = 0f
                    detectVerticalDragGestures(
                        onDragStart = { drag = 0f },
                        onDragEnd = { if (drag > 160f) onClose() },
                    ) { _, dy -> drag += dy }
                },
        )

        // top: progress bars, owner and actions
        Column(Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = .5f), Color.Transparent)))
            .statusBarsPadding().padding(horizontal = 10.dp, vertical = 8.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                stories.forEachIndexed { i, _ ->
                    val fill = if (i < index) 1f else if (i == index) progress else 0f
                    Box(Modifier.weight(1f).height(2.5.dp).clip(RoundedCornerShape(2.dp))
                        .background(Color.White.copy(alpha = .3f))) {
                        Box(Modifier.fillMaxHeight().fillMaxWidth(fill).background(Color.White))
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.clickable { router.openPerson(entry.user.user_id) }) {
                    JAvatar(entry.user, 34.dp, ring = Ring.Seen)
                }
                Spacer(Modifier.width(8.dp))
                Text(if (isMe) "Your story" else entry.user.displayName,
                    color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(8.dp))
                // Prefers the publish time and falls back to the creation time when it is null.
                Text(timeAgo(story.published_at_ms ?: story.created_at_ms), color = Jx.onDark2, fontSize = 12.sp, modifier = Modifier.weight(1f))
                // Delete appears only on the signed-in user's own stories.
                if (isMe) IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Default.DeleteOutline, null, tint = Color.White) }
                // The menu shows only when canModerateOwner allows it. It receives whether a user
                // is signed in, whether the story belongs to the viewer, and the owner.
                if (canModerateOwner(router.userId.isNotEmpty(), isMe || story.viewer.is_owner, entry.user)) {
                    Box {
                        IconButton(onClick = { modMenu = true }) { Icon(Icons.Default.MoreVert, null, tint = Color.White) }
                        DropdownMenu(expanded = modMenu, onDismissRequest = { modMenu = false }) {
                            DropdownMenuItem(text = { Text("Report...") }, leadingIcon = { Icon(Icons.Default.Flag, null) },
                                onClick = { modMenu = false; showReport = true })
                            DropdownMenuItem(text = { Text("Block this user", color = Color(0xFFDC2626)) }, leadingIcon = { Icon(Icons.Default.Block, null, tint = Color(0xFFDC2626)) },
                                onClick = { modMenu = false; showBlock = true })
                        }
                    }
                }
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, null, tint = Color.White) }
            }
        }

        // bottom: caption + Seen by (own) / reply bar (others)
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = .6f))))
            .navigationBarsPadding().imePadding().padding(12.dp)) {
            if (story.title.isNotBlank()) {
                Text(story.title, color = Color.White, fontSize = 15.sp, modifier = Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 10.dp))
            }
            // Owners get a Seen by pill that opens the sheet. Other people's stories get a reply
            // bar only for signed-in users, and its callback toggles typing so the story pauses
            // while composing.
            if (isMe) {
                Row(Modifier.clip(RoundedCornerShape(999.dp)).background(Color.White.copy(alpha = .15f))
                    .clickable { sheet = true }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Visibility, null, tint = Color.White, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Seen by", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
            } else if (router.userId.isNotEmpty()) {
                ReplyBar(router, story, entry.user, { typing = it })
            }
        }

        // The sheet is one of the pause flags, so the story stays paused until the sheet is
        // dismissed.
        if (sheet) {
            ModalBottomSheet(
                onDismissRequest = { sheet = false },
                containerColor = Jx.paper,
            ) { SeenBySheet(story.id) }
        }

        if (showReport) {
            ReportDialog(story.id, { showReport = false }, entry.user) { blockToo ->
                // The reported story leaves the list; with none left, or when
                // blocking too, move on to the next person.
                val keep = stories.filter { it.id != story.id }
                if (blockToo || keep.isEmpty()) onNextPerson()
                else { // stay on this person
                    stories = keep
                    // Clamp so the index stays valid after the removal. Removing the last of three
                    // at index 2 leaves index 1. Removing the middle one at index 1 keeps index 1,
                    // which now shows the former third story.
                    index = index.coerceAtMost(keep.lastIndex)
                }
            }
        }
        if (showBlock) {
            // Once the block completes, this person's stories are skipped.
            BlockOwnerDialog(entry.user, { showBlock = false }) { onNextPerson() }
        }


        if (confirmDelete) {
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                confirmButton = {
                    TextButton(onClick = {
                        confirmDelete = false
                        scope.launch {
                            // On failure the list is left unchanged and the dialog is already
                            // closed. On success the story is removed, and when it was the last
                            // one, the viewer closes instead of moving to another person.
                            runCatching { JhalakApi.delete(story.id) }.onSuccess {
                                val keep = stories.filter { it.id != story.id }
                                if (keep.isEmpty()) onClose()
                                else {
                                    stories = keep
                                    index = index.coerceAtMost(keep.lastIndex)
                                }
                            }
                        }
                    }) { Text("Delete", color = Color(0xFFDC2626)) }
                },
                dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
                title = { Text("Delete this story?") },
                text = { Text("This can't be undone.") },
            )
        }
    }
}

/**
 * A top-level set shared by every StoryPerson in the process and never cleared here, so repeat
 * viewings of a story id are not recorded again.
 */
private val seenThisSession = mutableSetOf<String>()
