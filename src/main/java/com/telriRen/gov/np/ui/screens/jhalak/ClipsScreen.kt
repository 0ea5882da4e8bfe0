package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import coil.compose.AsyncImage
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.jhalak.JhalakApi
import com.telriRen.gov.np.core.jhalak.JhalakPlayer
import com.telriRen.gov.np.ui.screens.RecsRemoval
import com.telriRen.gov.np.ui.screens.hideTopic
import com.telriRen.gov.np.ui.screens.muteAuthor
import com.telriRen.gov.np.ui.screens.notInterested
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The clips feed: a vertical pager of full-screen clips, starting at [startId] among [seed] when
 * given, then paged from the recommended reel (or the plain clips feed when recommendations are
 * off); clips marked "Not interested" on this device are left out.
 */
@Composable
fun ClipsScreen(router: Router, startId: String?, seed: List<JhalakApi.Video>, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val signedIn = router.userId.isNotEmpty()
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateListOf<JhalakApi.Video>().apply { addAll(seed.distinctBy { it.id }) } }
    val clipRecs = remember { mutableStateMapOf<String, RecsApi.Rec>() }
    val recsOn = remember { mutableStateOf<Boolean?>(null) }
    val snack = remember { mutableStateOf<String?>(null) }
    val undoSnack = remember { mutableStateOf<String?>(null) }
    val undoAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    var cursor by remember { mutableStateOf<String?>(null) }
    var endReached by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    val pager = rememberPagerState(initialPage = items.indexOfFirst { it.id == startId }.coerceAtLeast(0)) { items.size }

    // Appends the next page; a failure is shown and stops paging.
    suspend fun loadMore() {
        if (loading || endReached || recsOn.value == null) return
        loading = true
        val hidden = JhalakHidden.all(ctx)
        runCatching {
            if (recsOn.value == true) RecsApi.clips(cursor).let { clipRecs.putAll(it.recs); it.items to it.nextCursor }
            else JhalakApi.clipsFeed(cursor = cursor).let { it.items to it.next_cursor }
        }.onSuccess { (page, next) ->
            items.addAll(page.filter { v -> v.id !in hidden && items.none { it.id == v.id } })
            cursor = next; endReached = next == null
        }.onFailure {
            if (it is CancellationException) { loading = false; throw it }
            snack.value = it.message ?: "Couldn't load clips."; endReached = true
        }
        loading = false
    }

    LaunchedEffect(Unit) {
        // A deep link names a clip that is not loaded yet: it goes first.
        if (startId != null && items.none { it.id == startId }) {
            runCatching { JhalakApi.video(startId) }.onSuccess { items.add(0, it) }
        }
        recsOn.value = signedIn && runCatching { RecsApi.prefs().personalized }.getOrDefault(false)
        loadMore()
    }
    // Nearing the end of what is loaded pulls the next page.
    LaunchedEffect(pager.currentPage, items.size, recsOn.value) {
        if (pager.currentPage >= items.size - 3) loadMore()
    }

    DarkSystemBars()
    Box(Modifier.fillMaxSize().background(Jx.dark)) {
        VerticalPager(pager, Modifier.fillMaxSize(), key = { items[it].id }) { page ->
            ClipsScreenPagerContent(items, pager, clipRecs, router, recsOn, snack, undoSnack, scope, undoAction, page)
        }
        if (items.isEmpty() && endReached) {
            Text("No clips yet.", color = Jx.onDark2, modifier = Modifier.align(Alignment.Center))
        }
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { ClipsScreenContent1() }
            Text("Clips", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            if (signedIn) IconButton(onClick = { JhalakNav.push(JRoute.Create(CreateMode.Clip)) }) { ClipsScreenContent12() }
        }
        // Plain notices fade after a moment; a removal notice offers Undo until it does.
        snack.value?.let { msg ->
            LaunchedEffect(msg) { delay(2500); snack.value = null }
            ClipsNotice(msg, Modifier.align(Alignment.BottomCenter))
        }
        undoSnack.value?.let { msg ->
            LaunchedEffect(msg) { delay(5000); undoSnack.value = null; undoAction.value = null }
            ClipsNotice(msg, Modifier.align(Alignment.BottomCenter)) {
                TextButton(onClick = { undoAction.value?.invoke(); undoSnack.value = null; undoAction.value = null }) { ClipsScreenContent13() }
            }
        }
    }
}

/** A dark notice bar at the bottom of the clips feed, with an optional action. */
@Composable
private fun ClipsNotice(msg: String, modifier: Modifier, action: @Composable () -> Unit = {}) {
    Row(
        modifier.padding(24.dp).clip(RoundedCornerShape(10.dp)).background(Jx.darkCard).padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(msg, color = Jx.onDark, fontSize = 14.sp)
        action()
    }
}

/** Watch time of one clip while it is on screen, for RecsEvents.watch. */
class ClipWatch {
    var ms = 0L
    var dur = 0L
    var rewatch = false
    var lastPos = 0L
}

/** "Not interested" on a clip, told to the recommender. */
internal class ClipPageHideClip(private val vState: MutableState<JhalakApi.Video>) {
    suspend fun hide() = sendNotInterested(vState)
}

/** The owner's comments on/off switch for a clip. */
internal class ClipPageToggleComments(
    private val want: Boolean,
    private val vState: MutableState<JhalakApi.Video>,
    private val onUpdate: (JhalakApi.Video) -> Unit,
    private val onSnack: (String) -> Unit,
) {
    suspend fun toggle() = updateCommentsEnabled(vState, want, onUpdate, onSnack)
}

/**
 * One full-screen clip: plays while [settled], counts a view once playback starts, reports watch
 * time when it leaves the screen; the rail likes, opens comments and shares; the menu holds the
 * owner's edit / comments / delete or the viewer's why / not interested / report / block.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ClipPage(
    router: Router,
    clip: JhalakApi.Video,
    settled: Boolean,
    onUpdated: (JhalakApi.Video) -> Unit,
    onDeleted: (String) -> Unit,
    onOpError: (String) -> Unit,
    onHide: (String) -> Unit,
    recs: RecsApi.Rec?,
    recsEnabled: Boolean,
    onAct: (String, RecsRemoval, suspend () -> Unit) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val signedIn = router.userId.isNotEmpty()
    val vState = remember(clip.id) { mutableStateOf(clip) }
    val v = vState.value
    val showMenu = remember { mutableStateOf(false) }
    val showEdit = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val showWhy = remember { mutableStateOf(false) }
    val showReport = remember { mutableStateOf(false) }
    val showBlock = remember { mutableStateOf(false) }
    var showComments by remember { mutableStateOf(false) }
    val firstFrame = remember(clip.id) { mutableStateOf(false) }
    val counted = remember(clip.id) { Ref.BooleanRef() }
    val watch = remember(clip.id) { ClipWatch() }
    val player = remember(clip.id) { JhalakPlayer.create(ctx, false).apply { repeatMode = Player.REPEAT_MODE_ONE } }

    DisposableEffect(player) {
        val listener = ClipPlayerListener(firstFrame, counted, scope, vState, onUpdated)
        player.addListener(listener)
        onDispose { player.removeListener(listener); player.release() }
    }
    LaunchedEffect(player) {
        clip.hlsUrl?.let {
            player.setMediaItem(MediaItem.Builder().setUri(it).setMimeType(MimeTypes.APPLICATION_M3U8).build())
            player.prepare()
        }
    }
    // Only the settled page plays; it samples the position to add up watch time and rewatches.
    LaunchedEffect(settled) {
        player.playWhenReady = settled
        while (settled) {
            delay(500)
            val pos = player.currentPosition
            if (player.isPlaying) {
                if (pos + 1000 < watch.lastPos) watch.rewatch = true else watch.ms += (pos - watch.lastPos).coerceIn(0, 1000)
                if (player.duration > 0) watch.dur = player.duration
            }
            watch.lastPos = pos
        }
    }
    DisposableEffect(settled) { onDispose { WatchDisposable(settled, watch, clip).dispose() } }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (v.isPhoto) {
            AsyncImage(model = v.photoUrl, contentDescription = v.title, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
        } else {
            PlayerSurface(player, Modifier.fillMaxSize(), false, true)
            if (!firstFrame.value) v.posterUrl?.let {
                AsyncImage(model = it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
        }
        // Right rail: like, comments, share, menu.
        Column(
            Modifier.align(Alignment.BottomEnd).padding(end = 8.dp, bottom = 96.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            RailButton(if (v.viewer.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, railCount(v.counts.likes, "Like"),
                tint = if (v.viewer.liked) Jx.live else Color.White, contentDescription = if (v.viewer.liked) "Unlike" else "Like") {
                if (!signedIn) { onOpError("Sign in to like clips."); return@RailButton }
                scope.launch {
                    runCatching { if (vState.value.viewer.liked) JhalakApi.unlike(v.id) else JhalakApi.like(v.id) }
                        .onSuccess { r ->
                            vState.value = vState.value.copy(viewer = vState.value.viewer.copy(liked = r.liked),
                                counts = vState.value.counts.copy(likes = r.likes))
                            onUpdated(vState.value)
                        }.onFailure { onOpError(it.message ?: "Couldn't update.") }
                }
            }
            RailButton(Icons.Outlined.ChatBubbleOutline, if (v.comments_enabled) railCount(v.counts.comments, "Comment") else "Off",
                contentDescription = "Comments") { showComments = true }
            RailButton(Icons.Outlined.Share, "Share") { shareVideo(ctx, v) }
            Box {
                RailButton(Icons.Filled.MoreVert, null, contentDescription = "More") { showMenu.value = true }
                DropdownMenu(showMenu.value, onDismissRequest = { showMenu.value = false }) {
                    ClipPageMenuContent(signedIn, recsEnabled, vState, showMenu, showEdit, scope, onUpdated, onOpError,
                        confirmDelete, showWhy, ctx, onDeleted, showReport, showBlock)
                }
            }
        }
        // Owner, title and sound along the bottom.
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth(0.78f).padding(start = 14.dp, bottom = 28.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable {
                if (!v.viewer.is_owner) router.openPerson(v.owner.user_id)
            }) {
                JAvatar(v.owner, 32.dp, dark = true)
                Spacer(Modifier.width(8.dp))
                Text(v.owner.displayName, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
            if (v.title.isNotBlank()) {
                Text(v.title, color = Color.White, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 6.dp))
            }
            SoundCredit(v) { JhalakNav.push(JRoute.Sound(it)) }
        }
    }

    if (showComments) {
        CommentsSheet(v, true, onDismiss = { showComments = false }) { n ->
            vState.value = vState.value.copy(counts = vState.value.counts.copy(comments = n)); onUpdated(vState.value)
        }
    }
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { ClipsScreenContent10() },
            text = { ClipsScreenContent11() },
            confirmButton = { ClipPageDeleteButton(scope, confirmDelete, vState, onOpError, onDeleted).Content() },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { ClipsScreenContent9() } },
        )
    }
    if (showEdit.value) {
        EditDialog(v, onDismiss = { showEdit.value = false }) { nv ->
            vState.value = nv.copy(counts = vState.value.counts, viewer = vState.value.viewer); onUpdated(vState.value)
            showEdit.value = false
        }
    }
    if (showReport.value) ReportDialog(v.id, { showReport.value = false }, v.owner, "jhalak") { ok ->
        if (ok) onOpError("Thanks. We'll review this clip.")
    }
    if (showBlock.value) BlockOwnerDialog(v.owner, { showBlock.value = false }) { uid -> onHide(uid) }
    if (showWhy.value) {
        ModalBottomSheet(onDismissRequest = { showWhy.value = false }, containerColor = Jx.darkCard) {
            WhyControls(rememberClipWhy(v, recs) { showWhy.value = false }, onAct)
        }
    }
}

/** What the "Why am I seeing this?" sheet offers for one clip: its reason and the controls. */
internal class ClipWhy(val item: String, val why: RecsApi.Why?, val rec: RecsApi.Rec?, val dismiss: () -> Unit)

/** Loads the recommender's explanation of [v], falling back to the reel's own [recs]. */
@Composable
internal fun rememberClipWhy(v: JhalakApi.Video, recs: RecsApi.Rec?, dismiss: () -> Unit): ClipWhy {
    var why by remember(v.id) { mutableStateOf<RecsApi.Why?>(null) }
    LaunchedEffect(v.id) { why = runCatching { RecsApi.why("clip:${v.id}", "clips") }.getOrNull() }
    return ClipWhy("clip:${v.id}", why, why?.rec ?: recs, dismiss)
}

/** The sheet's body: the reason, then hide a topic, mute the creator or drop this one clip. */
@Composable
internal fun WhyControls(w: ClipWhy, onAct: (String, RecsRemoval, suspend () -> Unit) -> Unit) {
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Why am I seeing this?", color = Jx.onDark, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(w.rec?.reason?.display?.ifBlank { null } ?: "Popular on Jhalak.", color = Jx.onDark2, fontSize = 14.sp)
        val topics = w.why?.controls?.topics?.filter { !it.hidden } ?: w.rec?.topics.orEmpty()
        topics.forEach { t ->
            AssistChip(onClick = { scope.launch { runCatching { hideTopic(t, w.dismiss, onAct)() } } },
                label = { Text("Hide " + t.label.ifBlank { t.slug }, color = Jx.onDark) })
        }
        w.why?.controls?.author?.takeIf { !it.muted && it.handle.isNotBlank() }?.let { a ->
            val h = "@" + a.handle.trimStart('@')
            AssistChip(onClick = { scope.launch { runCatching { muteAuthor(a, w.dismiss, onAct, h)() } } },
                label = { Text("Mute $h", color = Jx.onDark) })
        }
        DropdownMenuItem(
            text = { ClipsScreenContent3() }, leadingIcon = { ClipsScreenContent4() },
            onClick = { scope.launch { runCatching { notInterested(w.item, w.dismiss, onAct)() } } },
        )
        Spacer(Modifier.padding(8.dp))
    }
}
