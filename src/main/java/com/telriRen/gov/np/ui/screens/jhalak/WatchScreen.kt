/*
 * Shows one video by id: it loads the record, plays its HLS stream, and lists details, actions,
 * comments entry and an Up Next list below the player. Most state is remembered per id, so opening
 * another id in the same composition resets it. The raw MutableState holders are passed to helpers
 * such as WatchScreenPlayerListener, VideoInfoItem and ActionRail so they can write back into this
 * screen. Control runs in order: the load effect fills the video and starts the player, the
 * listener reports playback events into the shared state, and a set ended flag starts the
 * countdown effect that replaces the route with the first Up Next entry.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import coil.compose.AsyncImage
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Connections
import com.telriRen.gov.np.core.jhalak.JhalakApi
import com.telriRen.gov.np.core.jhalak.JhalakPlayer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ════════════════════════════════════════════════════════════════════════════
// WatchScreen — dark player + meta + actions + Up Next. The system bars are
// kept dark while it's on screen.
// ════════════════════════════════════════════════════════════════════════════

@Composable
fun WatchScreen(router: Router, id: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty userId counts as signed out, and the same test hides FollowButton.
    val authed = router.userId.isNotEmpty()

    // Keyed on id, so the video and error go back to null when the id changes. The holder is kept
    // next to the delegate so other functions can write into it.
    val videoState = remember(id) { mutableStateOf<JhalakApi.Video?>(null) }
    var video by videoState
    val errState = remember(id) { mutableStateOf<String?>(null) }
    var err by errState
    var upNext by remember(id) { mutableStateOf<List<JhalakApi.Video>>(emptyList()) }
    // Unlike the video state, these sheet, expand and snackbar flags are not keyed on id, so they
    // carry over when the id changes.
    val showCommentsState = remember { mutableStateOf(false) }
    var showComments by showCommentsState
    val showReportState = remember { mutableStateOf(false) }
    var showReport by showReportState
    val showBlockState = remember { mutableStateOf(false) }
    var showBlock by showBlockState
    var expanded by remember { mutableStateOf(false) }
    val snackState = remember { mutableStateOf<String?>(null) }
    var snack by snackState
    val endedState = remember(id) { mutableStateOf(false) }
    var ended by endedState
    val firstFrameState = remember(id) { mutableStateOf(false) }
    var firstFrame by firstFrameState
    // Plain BooleanRef holders rather than Compose state, so the listener can flip them without
    // causing recomposition. They reset per id.
    val counted = remember(id) { Ref.BooleanRef() }
    val refetched = remember(id) { Ref.BooleanRef() }
    // Keyed on id, so cancelling stops auto-advance only for the current video. A countdown of 0
    // means the card is hidden.
    var cancelled by remember(id) { mutableStateOf(false) }
    var countdown by remember(id) { mutableIntStateOf(0) }

    DarkSystemBars()

    // One player per video id.
    val player = remember(id) { JhalakPlayer.create(ctx, false) }

    // Load the video and start playback, then gather Up Next.
    LaunchedEffect(id) {
        // Any exception from the fetch ends the effect before a media item is set, so the player
        // stays empty and only the error text is shown. A message-less exception falls back to the
        // fixed text.
        val v = runCatching { JhalakApi.video(id) }.getOrElse {
            err = it.message ?: "Couldn't load this video."; return@LaunchedEffect
        }
        video = v
        // Stored on the shared JhalakPip object as soon as the video loads, before playback
        // starts.
        JhalakPip.aspect = JhalakPip.aspectFor(v.width, v.height)

        val hls = v.hlsUrl
        // Without an HLS URL, an error is set only when the video is not ready, so a ready video
        // with no URL leaves both the player and the error empty.
        if (hls != null) {
            player.setMediaItem(
                MediaItem.Builder().setUri(hls)
                    .setMimeType(MimeTypes.APPLICATION_M3U8).build())
            // prepare() comes after setMediaItem, and playWhenReady makes playback start once
            // buffering allows.
            player.prepare()
            player.playWhenReady = true // autoplay
        } else if (!v.isReady) {
            err = "This video is still processing."
        }

        // Up Next: same-owner videos + general feed, deduped, ready, ≤12.
        val owner = runCatching { JhalakApi.userVideos(v.owner.user_id, "video", limit = 8).items }
            .getOrDefault(emptyList())
        // Each source falls back to an empty list on its own, so one failing request still leaves
        // Up Next filled from the other.
        val feed = runCatching { JhalakApi.feed(limit = 12).items }.getOrDefault(emptyList())
        // Owner items come first, so distinctBy keeps the owner copy of any duplicate. Example: 8
        // owner and 12 feed items, with the current video and 3 duplicates among them, leave 16,
        // which take trims to 12.
        upNext = (owner + feed)
            .filter { it.id != id && it.isReady }
            .distinctBy { it.id }
            .take(12)
    }

    // Player listener: first frame (hide poster), view count, PiP, ended (auto-advance), errors.
    DisposableEffect(player) {
        // The listener receives holders and refs rather than values, so player callbacks can
        // update firstFrame, ended, video and the error directly.
        val listener = WatchScreenPlayerListener(
            firstFrameState, counted, scope, endedState, id, videoState, refetched, player, errState)
        player.addListener(listener)
        // The player is remembered per id, so a new id disposes this effect: the listener is
        // removed first, then the old player is released.
        onDispose { player.removeListener(listener); player.release() }
    }

    // Pause playback when the activity stops.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Only ON_STOP is handled, so nothing here resumes playback when the activity starts again.
    DisposableEffect(lifecycle, player) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Auto-advance: 5-second countdown card → next Up Next.
    LaunchedEffect(ended, upNext, cancelled) {
        // Changing ended, upNext or cancelled restarts this effect and aborts a countdown already
        // running. Cancel therefore stops it by setting cancelled and relaunching into this early
        // return.
        if (!ended || cancelled || upNext.isEmpty() || JhalakPip.inPip) return@LaunchedEffect
        // Shows 5, 4, 3, 2, 1 for one second each, so the route changes about five seconds after
        // the video ends.
        for (i in 5 downTo 1) {
            countdown = i
            delay(1000)
        }
        countdown = 0
        JhalakNav.replace(JRoute.Watch(upNext.first().id))
    }

    // PIP: render the full-bleed player and nothing else.
    if (JhalakPip.inPip) {
        // In picture-in-picture only the surface is composed. The return also skips the snackbar
        // and sheets below.
        PlayerSurface(player, Modifier.fillMaxSize().background(Color.Black), false)
        return
    }

    val vw = video
    val screenHeight = LocalConfiguration.current.screenHeightDp
    // Falls back to 16:9 when either dimension is missing or not positive. Example: 1080×1920
    // gives 0.5625, which the player box raises to 0.75.
    val ratio = if (vw?.width != null && vw.height != null && vw.width > 0 && vw.height > 0)
        vw.width.toFloat() / vw.height else 16f / 9f

    Column(
        Modifier.fillMaxSize().background(Jx.dark)
    ) {
        // ── Player on black, aspect-matched, capped ~62% height.
        Box(
            Modifier.fillMaxWidth().background(Color.Black).statusBarsPadding()
        ) {
            // The aspect ratio sets the height from the width, then heightIn caps it. On a
            // 400dp-wide, 800dp-tall screen a 0.75 ratio wants 533dp and is held to 496dp.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(ratio.coerceAtLeast(0.75f))
                    .heightIn(max = (screenHeight * 0.62f).dp)
            ) {
                PlayerSurface(player, Modifier.fillMaxSize(), true)
                // Poster until first frame.
                if (!firstFrame) {
                    // Drawn after the surface so it covers it until the listener sets firstFrame.
                    // With no poster URL, the surface shows through.
                    vw?.posterUrl?.let {
                        AsyncImage(
                            model = it, contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit)
                    }
                }
                // Up Next countdown card.
                if (countdown > 0 && upNext.isNotEmpty()) {
                    // Appears only while the countdown effect is counting and a next video exists.
                    Column(
                        Modifier.align(Alignment.Center)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.Black.copy(alpha = 0.75f))
                            .padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("Up next in $countdown", color = Color.White,
                            fontWeight = FontWeight.SemiBold)
                        Text(upNext.first().title, color = Jx.onDark2,
                            fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Setting countdown to 0 hides the card at once, without waiting for the
                        // effect to restart.
                        TextButton(onClick = { cancelled = true; countdown = 0 }) {
                            Text("Cancel")
                        }
                    }
                }
            }
            // Back button over the player.
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.TopStart)) {
                Icon(BackIcon(), contentDescription = null)
            }
        }

        // ── Below: scrollable meta + actions + Up Next.
        if (vw == null) {
            // Until a video is loaded, this area shows either the error or a spinner.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (err != null) {
                    // err is a delegated local var, so Kotlin cannot smart-cast it after the null
                    // check.
                    Text(err!!, color = Jx.onDark2, fontSize = 15.sp,
                        modifier = Modifier.padding(24.dp))
                } else {
                    CircularProgressIndicator(color = Jx.onDark, strokeWidth = 2.dp)
                }
            }
        } else {
            // weight(1f) gives the list all the height left under the player.
            LazyColumn(Modifier.weight(1f)) {
                item { VideoInfoItem(vw, errState) }
                // Receives the LazyItemScope and the writable holders, so actions can update the
                // video, show a snackbar or open the comment, report and block sheets.
                item { ActionRail(this, vw, authed, scope, snackState, videoState, id, showCommentsState, ctx, showReportState, showBlockState) }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Share link — clipboard + snackbar.
                        ActionChip(CopyLinkIcon(), Strings.btnCopyLink, onClick = {
                            Clip.copy(ctx, JhalakApi.shareUrl(vw.id))
                            snack = Strings.copyLinkCopiedToast
                        })
                    }
                }
                item {
                    // Owner row with follow pill.
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(vw.owner.displayName, color = Jx.onDark, fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        // Renders nothing when signed out or when the owner is the current user.
                        FollowButton(router, vw.owner.user_id)
                    }
                }
                // soundLabel is called twice: once to decide whether to add the item, and again
                // inside it.
                if (soundLabel(vw) != null) {
                    item {
                        soundLabel(vw)?.let {
                            Text(it, color = Jx.onDark2)
                        }
                    }
                }
                // The item is added when either a description or tags exist, but only the
                // description text is rendered.
                if (vw.description.isNotBlank() || vw.tags.isNotEmpty()) {
                    item {
                        // Description collapsed to 3 lines, tap to expand.
                        Text(
                            vw.description, color = Jx.onDark2,
                            maxLines = if (expanded) Int.MAX_VALUE else 3,
                            modifier = Modifier.clickable { expanded = !expanded })
                    }
                }
                item {
                    Text("Comments", color = Jx.onDark, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.fillMaxWidth().clickable { showComments = true }
                            .padding(16.dp))
                }
                if (upNext.isNotEmpty()) {
                    item {
                        Text("Up next", color = Jx.onDark,
                            fontWeight = FontWeight.SemiBold)
                    }
                    // Keys must be unique in a LazyColumn, and distinctBy in the load effect
                    // guarantees that for these ids.
                    items(upNext, key = { it.id }) { v ->
                        UpNextRow(v, onClick = { JhalakNav.replace(JRoute.Watch(v.id)) })
                    }
                }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }

    // Snackbar.
    snack?.let { msg ->
        LaunchedEffect(msg) { delay(2500); snack = null }
        // The timer is keyed on the message, so a different message restarts the 2.5-second hide.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Box(
                Modifier.navigationBarsPadding().padding(24.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xE6222224))
                    .padding(12.dp)
            ) {
                Text(msg, color = Color.White, fontSize = 14.sp)
            }
        }
    }

    // Sheets.
    vw?.let { v ->
        if (showComments) CommentsSheet(
            v, authed,
            { showComments = false },
            { n: Long ->
                video = video?.let { cur ->
                    cur.copy(counts = cur.counts.copy(comments = n))
                }
            },
        )
        // Both dialogs take a final callback that leaves the screen through onBack.
        if (showReport) ReportDialog(v.id, { showReport = false }, v.owner) {
            onBack()
        }
        if (showBlock) BlockOwnerDialog(v.owner, { showBlock = false }) {
            onBack()
        }
    }
}

@Composable
internal fun ActionChip(
    icon: ImageVector,
    label: String, color: Color = Jx.onDark, onClick: () -> Unit
) {
    // A 999dp corner radius rounds the chip fully into a pill whatever its height.
    Row(
        Modifier.clip(RoundedCornerShape(999.dp)).background(Jx.darkCard)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label doubles as the icon's content description.
        Icon(icon, label, modifier = Modifier.size(18.dp), tint = color)
        Spacer(Modifier.width(6.dp))
        Text(label, color = Jx.onDark, fontSize = 13.sp,
            fontWeight = FontWeight.Medium)
    }
}

/**
 * Follow / Following / Requested pill: hidden for self or when signed out;
 * tap toggles the follow.
 */
@Composable
fun FollowButton(router: Router, userId: String, filled: Boolean = true) {
    // Returns before any remember call, so no busy state or scope exists for a hidden button.
    if (router.userId.isEmpty() || userId == router.userId) return
    val scope = rememberCoroutineScope()
    // Membership is read from Connections each time this composes, so it updates only when this
    // composable recomposes.
    val following = userId in Connections.following
    val requested = userId in Connections.requested
    var busy by remember { mutableStateOf(false) }
    val label = when {
        following -> "Following"; requested -> "Requested"; else -> "Follow"
    }
    // True only when the user neither follows nor has a pending request. It picks the green style
    // and is passed to followUser.
    val plain = !following && !requested
    Box(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(
                if (plain) Jx.green
                else if (filled) Jx.darkCard else Jx.greenTint
            )
            .clickable(enabled = !busy) {
                // busy disables clicks until followUser returns, so fast taps cannot send
                // overlapping requests.
                busy = true; scope.launch { followUser(userId, plain); busy = false }
            }
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Text(label,
            color = when {
                plain -> Color.White
                filled -> Jx.onDark
                else -> Jx.green
            },
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun UpNextRow(v: JhalakApi.Video, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            Modifier.width(150.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp))
                .background(Jx.darkCard)
        ) {
            v.posterUrl?.let {
                AsyncImage(model = it, contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop)
            }
            // The duration badge is drawn only when duration_ms is present.
            if (v.duration_ms != null) {
                Box(
                    Modifier.align(Alignment.BottomEnd).padding(5.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color.Black.copy(alpha = 0.75f))
                        .padding(horizontal = 5.dp, vertical = 1.dp)
                ) {
                    Text(fmtDuration(v.duration_ms), color = Color.White, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(v.title, color = Jx.onDark, fontSize = 14.sp,
                fontWeight = FontWeight.Medium, maxLines = 2,
                overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Text(v.owner.displayName, color = Jx.onDark2, fontSize = 12.sp,
                maxLines = 1)
            // Falls back to created_at_ms when published_at_ms is null.
            Text(plural(v.counts.views, "view") + " · " +
                timeAgo(v.published_at_ms ?: v.created_at_ms), color = Jx.onDark2,
                fontSize = 12.sp, maxLines = 1)
        }
    }
}
