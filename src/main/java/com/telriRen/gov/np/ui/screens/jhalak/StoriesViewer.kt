package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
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
    // This check must come before the pager, because coerceIn(0, -1) throws on an empty tray.
    // onClose runs in an effect rather than during composition.
    if (tray.isEmpty()) {
        LaunchedEffect(Unit) { onClose() }
        return
    }
    DarkSystemBars()

    // An out-of-range start index is clamped, so 7 with three entries opens page 2.
    val pager = rememberPagerState(
        initialPage = initialIndex.coerceIn(0, tray.lastIndex),
        pageCount = { tray.size },
    )

    val scope = rememberCoroutineScope()
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(
            state = pager,
            key = { tray[it].user.user_id },
            beyondViewportPageCount = 0,
        ) { page ->
            val entry = tray[page]
            // A page counts as current only once it has settled and no scroll is running, so
            // playback doesn't start on a page passing by mid-swipe.
            val isCurrent = pager.settledPage == page && !pager.isScrollInProgress
            StoryPerson(
                router = router,
                entry = entry,
                isCurrent = isCurrent,
                onPreviousPerson = {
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
