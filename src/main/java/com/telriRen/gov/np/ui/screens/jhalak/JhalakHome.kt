/*
 * Builds Jhalak's home list from four sources, each loaded on its own into remembered state: the
 * stories tray (only when signed in), streams on air, a row of clips and a cursor-paged video
 * feed. A refresh counter keys one LaunchedEffect that clears the feed and restarts all four
 * loads. loadMore pages the feed, and its loading and endReached flags stop requests from
 * overlapping or going past the end. Realtime Jhalak events reload the live rows, tray and clips
 * while the screen is composed. The card composables draw single entries, and taps push routes
 * onto JhalakNav.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Realtime
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Jhalak's home page: stories tray, streams live now, a strip of clips and the paged video feed. */
@Composable
fun JhalakHome(router: Router, onBack: () -> Unit) {
    // Being signed in means router.userId is non-empty; this flag gates the tray, the top-bar
    // actions and the empty note's wording, and is passed to loadStories.
    val signedIn = router.userId.isNotEmpty()
    val scope = rememberCoroutineScope()
    val tray = remember { mutableStateOf<List<JhalakApi.TrayEntry>>(emptyList()) }
    val lives = remember { mutableStateOf<List<JhalakApi.Live>>(emptyList()) }
    val clips = remember { mutableStateOf<List<JhalakApi.Video>>(emptyList()) }
    // The feed is a snapshot state list, so appends and clears recompose it in place, while the
    // other three sources are replaced as whole lists.
    val items = remember { mutableStateListOf<JhalakApi.Video>() }
    // A null cursor asks for the first page; a null next_cursor from the server then marks the
    // end.
    var cursor by remember { mutableStateOf<String?>(null) }
    var endReached by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // This holder is handed to RefreshHeaderItem; bumping its intValue restarts the LaunchedEffect
    // keyed on it.
    val refreshKey = remember { mutableIntStateOf(0) }

    // Appends the next page of the video feed; a failure keeps what is shown and stops paging.
    suspend fun loadMore() {
        // The auto-load effect and the Load more button can both call in, so this guard keeps to
        // one request at a time and stops after the last page or a failure.
        if (loading || endReached) return
        loading = true
        try {
        // runCatching also catches coroutine cancellation, which is why onFailure rethrows
        // CancellationException: a cancelled load must not show an error or set endReached.
        runCatching { JhalakApi.feed(limit = 20, cursor = cursor) }
            .onSuccess { page ->
                items.addAll(page.items.filter { v -> items.none { it.id == v.id } })
                cursor = page.next_cursor; endReached = page.next_cursor == null; err = null
            }
            .onFailure { if (it is CancellationException) throw it; err = it.message ?: "Couldn't load videos."; endReached = true }
        } finally {
            // Runs even when cancellation is rethrown, so a cancelled load never leaves loading
            // stuck at true and blocks the next refresh.
            loading = false
        }
    }

    // Every refresh reloads all four parts from the top.
    LaunchedEffect(refreshKey.intValue) {
        // The reset must come before loadMore; otherwise endReached left true by an earlier
        // failure would make it return at once, and a stale cursor would fetch a middle page.
        items.clear(); cursor = null; endReached = false
        // The three side loads run as child coroutines in parallel with the first feed page, and
        // all of them are cancelled when refreshKey changes.
        launch { loadStories(signedIn, tray) }
        launch { loadLives(lives) }
        launch { loadClips(clips) }
        loadMore()
    }

    // A stream going live or a finished upload refreshes the live row and the tray.
    DisposableEffect(Unit) {
        // onJhalak returns an unsubscribe function, called on dispose so no callback runs after
        // the screen leaves composition; the second callback argument is ignored.
        val off = Realtime.onJhalak { t, _ ->
            if (t == "jhalak.live") scope.launch { loadLives(lives) }
            // A finished upload reloads the tray first and then the clips, in order, in one
            // coroutine.
            if (t == "jhalak.ready") scope.launch { loadStories(signedIn, tray); loadClips(clips) }
        }
        onDispose { off() }
    }

    Column(Modifier.fillMaxSize().background(Jx.paper)) {
        JTopBar("Jhalak", onBack) {
            // Going live, seeing your own uploads and creating are offered only to signed-in
            // users.
            if (signedIn) {
                IconButton(onClick = { JhalakNav.push(JRoute.GoLive) }) {
                    Icon(Icons.Outlined.Videocam, "Go live", tint = Jx.ink2)
                }
                IconButton(onClick = { JhalakNav.push(JRoute.Mine) }) {
                    Icon(Icons.Outlined.CloudUpload, "My uploads", tint = Jx.ink2)
                }
                IconButton(onClick = { JhalakNav.push(JRoute.Create()) }) {
                    Icon(Icons.Default.Add, "Create", tint = Jx.green)
                }
            }
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            // Each section's keys carry their own prefix, so a live stream and a video sharing id
            // 7 become "live-7" and "v-7" and never collide in the LazyColumn.
            if (signedIn) item(key = "tray") { JhalakHomeTrayItem(router, tray) }
            if (lives.value.isNotEmpty()) {
                item(key = "live-title") { ComposableSingletonsJhalakHome1.`lambda-1`(this) }
                items(lives.value.size, key = { "live-" + lives.value[it].id }) { JhalakHomeLiveItemContent(lives.value, it) }
            }
            if (clips.value.isNotEmpty()) {
                item(key = "clips") {
                    SectionTitle("Clips")
                    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The whole clip list goes along with the tapped id, so the Clips route
                        // gets every clip on the strip, not only the tapped one.
                        items(clips.value, key = { it.id }) { v ->
                            ClipPoster(v) { JhalakNav.push(JRoute.Clips(v.id, clips.value)) }
                        }
                    }
                }
            }
            item(key = "videos-title") { RefreshHeaderItem(refreshKey) }
            items(items.size, key = { "v-" + items[it].id }) { JhalakHomeVideoItem(items, it) }
            // The note appears only when no load is running and the feed is empty; it shows the
            // last error if there was one, else a note that depends on sign-in.
            if (items.isEmpty() && !loading) {
                item(key = "empty") {
                    if (err != null) EmptyNote("Couldn't load videos.", err) else JhalakHomeEmptyNoteItem(signedIn)
                }
            }
            // This trailing item exists only while more pages remain; after a failure endReached
            // is true, so it disappears and paging stops until a refresh.
            if (!endReached) {
                item(key = "more") {
                    // Reaching the end of the list loads the next page.
                    LaunchedEffect(items.size) { loadMore() }
                    TextButton(onClick = { scope.launch { loadMore() } }, enabled = !loading,
                        modifier = Modifier.padding(horizontal = 8.dp)) {
                        Text("Load more", color = Jx.green, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/** The stories row: the viewer's own entry first (or an "add story" button), then everyone else's. */
@Composable
internal fun StoriesTray(userId: String, tray: List<JhalakApi.TrayEntry>) {
    val mine = tray.firstOrNull { it.user.user_id == userId }
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The add button shows only when the viewer has no tray entry of their own, and opens
        // Create in story mode.
        if (mine == null) {
            item(key = "add") {
                Column(
                    Modifier.width(72.dp).clip(RoundedCornerShape(10.dp))
                        .clickable { JhalakNav.push(JRoute.Create(CreateMode.Story)) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(Modifier.size(66.dp).clip(CircleShape).background(Jx.greenTint), contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.Add, "Add story", tint = Jx.green)
                    }
                    Spacer(Modifier.height(4.dp))
                    Text("Your story", color = Jx.ink3, fontSize = 12.sp, maxLines = 1)
                }
            }
        }
        // Keys are user ids, so each user may appear at most once in the tray; LazyRow rejects
        // duplicate keys.
        items(tray.size, key = { tray[it].user.user_id }) { i -> StoriesTrayItem(tray, tray, mine, i) }
    }
}

/** Opens the stories viewer on [viewerTray] at [index]. */
internal fun StoriesTrayOpen(viewerTray: List<JhalakApi.TrayEntry>, index: Int, mine: JhalakApi.TrayEntry?) {
    // The index counts positions in viewerTray itself.
    JhalakNav.push(JRoute.Stories(viewerTray, index))
}

/** A stream on air: title, streamer and the live badge. */
@Composable
internal fun LiveCard(live: JhalakApi.Live, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        JAvatar(live.owner, 44.dp, Ring.Live)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(live.title, color = Jx.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(live.owner.displayName, color = Jx.ink3, fontSize = 12.sp, maxLines = 1)
        }
        LiveBadge(live.viewer_count)
    }
}

/** One long video in the feed: poster with its length, then title, owner, views and age. */
@Composable
internal fun VideoCard(video: JhalakApi.Video, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp)) {
        // The fixed 16:9 box keeps the card's height before the poster loads, or when there is no
        // poster, with the dark background showing.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)).background(Jx.darkCard)) {
            video.posterUrl?.let {
                AsyncImage(model = it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize())
            }
            // The length chip is drawn only when a duration is known.
            if (video.duration_ms != null) {
                Box(
                    Modifier.align(Alignment.BottomEnd).padding(6.dp).clip(RoundedCornerShape(4.dp))
                        .background(Color.Black.copy(alpha = 0.75f)).padding(horizontal = 5.dp, vertical = 1.dp)
                ) { Text(fmtDuration(video.duration_ms), color = Color.White, fontSize = 11.sp) }
            }
        }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
            JAvatar(video.owner, 34.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(video.title.ifBlank { "Untitled" }, color = Jx.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The age falls back to the creation time when there is no publish time.
                Text(video.owner.displayName + " · " + plural(video.counts.views, "view") + " · " +
                    timeAgo(video.published_at_ms ?: video.created_at_ms), color = Jx.ink3, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

/** Opens [v] on the Watch page. */
internal fun JhalakHomeVideoClick(v: JhalakApi.Video): () -> Unit = { JhalakNav.push(JRoute.Watch(v.id)) }

/** A tall clip poster for the home strip, with its view count. */
@Composable
internal fun ClipPoster(v: JhalakApi.Video, onClick: () -> Unit) {
    // At 110dp wide and 9:16, each poster is about 195.6dp tall.
    Box(Modifier.width(110.dp).aspectRatio(9f / 16f).clip(RoundedCornerShape(10.dp)).background(Jx.darkCard).clickable(onClick = onClick)) {
        (v.posterUrl ?: v.photoUrl)?.let {
            AsyncImage(model = it, contentDescription = v.title, contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize())
        }
        Text(
            v.title.ifBlank { fmtCount(v.counts.views) + " views" }, color = Color.White, fontSize = 11.sp, maxLines = 2,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.align(Alignment.BottomStart).padding(6.dp),
        )
    }
}
