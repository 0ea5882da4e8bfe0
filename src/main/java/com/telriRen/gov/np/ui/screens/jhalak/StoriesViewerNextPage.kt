/*
 * Animates the given pager one page past the given page.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.pager.PagerState

suspend fun storiesViewerNextPage(pager: PagerState, page: Int) {
    pager.animateScrollToPage(page = page + 1)
}
