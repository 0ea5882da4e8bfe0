/*
 * Shows a full-screen, black-backed horizontal pager with one page per tray entry, each drawn by
 * StoryPerson, plus the body of a sheet listing who has seen a story. StoriesViewer clamps the
 * start page and gives each page callbacks that move the pager one page back or forward, or call
 * onClose past the last entry. Only the settled, non-scrolling page is marked active. SeenBySheet
 * loads a story's viewers in a coroutine tied to its storyId and renders one StoryViewerRow per
 * viewer.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.launch

private const val PHOTO_MS = 5000L


@Composable
fun StoriesViewer(
    router: Router,
    tray: List<JhalakApi.TrayEntry>,
    initialIndex: Int,
    onClose: () -> Unit,
) {
    // An empty tray has no page to show, so onClose runs once from an effect rather than during
    // composition, and nothing else is drawn.
    if (tray.isEmpty()) {
        LaunchedEffect(Unit) { onClose() }
        return
    }
    DarkSystemBars()

    // An out-of-range initialIndex is clamped: 7 with 3 entries opens page 2, and -1 opens page 0.
    // pageCount is a lambda, so the pager reads the current tray size.
    val pager = rememberPagerState(
        initialPage = initialIndex.coerceIn(0, tray.lastIndex),
        pageCount = { tray.size },
    )

    val scope = rememberCoroutineScope()
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Keying pages by user_id keeps each page's state with its person if the tray order
        // changes. beyondViewportPageCount 0 keeps no extra off-screen pages composed.
        HorizontalPager(
            state = pager,
            key = { tray[it].user.user_id },
            beyondViewportPageCount = 0,
        ) { page ->
            val entry = tray[page]
            // A page is active only once the pager has settled on it and no drag or animation is
            // running, so no page is active mid-swipe.
            val isCurrent = pager.settledPage == page && !pager.isScrollInProgress
            // On the first page a previous-person request does nothing. On the last page a
            // next-person request closes the viewer instead of scrolling.
            StoryPerson(
                router = router,
                entry = entry,
                active = isCurrent,
                onPrevPerson = {
                    if (page > 0) scope.launch { pager.animateScrollToPage(page - 1) }
                },
                onNextPerson = {
                    if (page < tray.lastIndex) scope.launch { pager.animateScrollToPage(page + 1) }
                    else onClose()
                },
                onClose = onClose,
            )
        }
    }
}

private val seenThisSession = mutableSetOf<String>()

@Composable
internal fun SeenBySheet(storyId: String) {
    // Fetches the story's viewers once per storyId; shows the error, a spinner,
    // an empty note or the list of viewers.
    val state = androidx.compose.runtime.remember(storyId) { androidx.compose.runtime.mutableStateOf<JhalakApi.StoryViewers?>(null) }
    // Both states are remembered per storyId, so switching stories clears the old result and error
    // before the new fetch.
    val error = androidx.compose.runtime.remember(storyId) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // The fetch restarts whenever storyId changes, and the previous one is cancelled.
    androidx.compose.runtime.LaunchedEffect(storyId) {
        runCatching { JhalakApi.storyViewers(storyId) }
            .onSuccess { state.value = it }
            .onFailure {
                // runCatching also catches coroutine cancellation. Rethrowing it lets a cancelled
                // fetch end quietly instead of showing its message as an error.
                if (it is kotlinx.coroutines.CancellationException) throw it
                error.value = it.message
            }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.6f)
            .navigationBarsPadding(),
    ) {
        Text(
            text = when (val v = state.value) {
                // Before the data arrives the header has no count. A count of exactly 1 gets the
                // singular wording.
                null -> "Seen by"
                else -> if (v.count == 1L) "Seen by 1 person" else "Seen by ${fmtCount(v.count)} people"
            },
            color = Jx.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        )
        androidx.compose.material3.HorizontalDivider(color = Jx.line)
        // The branches are checked in order: an error wins over loading, and loading wins over an
        // empty or filled list.
        when {
            error.value != null -> Text(
                error.value!!,
                color = Jx.ink3,
                modifier = Modifier.padding(20.dp),
            )
            state.value == null -> Box(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                androidx.compose.material3.CircularProgressIndicator(
                    color = Jx.green,
                    strokeWidth = 2.dp,
                )
            }
            // The previous branch handled null, so the result is present here.
            state.value!!.viewers.isEmpty() -> Text(
                "No one has seen this yet.",
                color = Jx.ink3,
                modifier = Modifier.padding(20.dp),
            )
            else -> androidx.compose.foundation.lazy.LazyColumn {
                val rows = state.value!!.viewers
                // Lazy list keys must be unique, so each user_id may appear only once among the
                // viewers.
                items(rows, key = { it.user.user_id }) { viewer ->
                    StoryViewerRow(viewer)
                }
            }
        }
    }
}

/** One row of the "Seen by" list: avatar, name and how long ago they looked. */
@Composable
internal fun StoryViewerRow(viewer: JhalakApi.StoryViewer) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        JAvatar(viewer.user, 36.dp)
        Spacer(Modifier.width(12.dp))
        // The weight gives the name column all the width left after the avatar and spacer.
        Column(Modifier.weight(1f)) {
            Text(viewer.user.displayName, color = Jx.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(timeAgo(viewer.seen_at_ms), color = Jx.ink3, fontSize = 12.sp)
        }
    }
}
