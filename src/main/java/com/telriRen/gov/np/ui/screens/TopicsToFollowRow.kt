/*
 * Shows suggested topics as a horizontal row of chips. Fresh cached suggestions are shown at once.
 * Otherwise the suggestions are fetched once, written back to RecsCache with the fetch time, and
 * then shown.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.rememberChatColors

/** The feed's "Topics to follow" row: suggested topics (kept in [RecsCache] while fresh) as chips with a follow toggle. */
@Composable
internal fun TopicsToFollowRow() {
    val colors = rememberChatColors()
    val scope = rememberCoroutineScope()
    // Follow toggles for every chip live in this one map, so they are lost when the row leaves
    // composition.
    val followed = remember { mutableStateMapOf<String, Boolean>() }
    // A missing or stale cache entry gives null here, and that null is what makes the effect below
    // fetch.
    var topics by remember { mutableStateOf(RecsCache.topics?.takeIf { RecsCache.fresh(RecsCache.topicsAt) }) }
    LaunchedEffect(Unit) {
        // A failed fetch leaves topics null, so the row stays hidden until it enters composition
        // again.
        if (topics == null) runCatching { RecsApi.topicsSuggest() }.onSuccess {
            RecsCache.topics = it; RecsCache.topicsAt = System.currentTimeMillis(); topics = it
        }
    }
    val list = topics
    // Nothing to suggest, or the suggestions could not load: the row is left out.
    if (list.isNullOrEmpty()) return
    Column {
        Section(colors, nl("Topics to follow", "फलो गर्ने विषयहरू"))
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by slug keeps each chip's identity across reloads; every chip gets the whole
            // list and its own index.
            items(list.size, key = { list[it].slug }) { i -> TopicsToFollowRowItem(list, i, "topics_to_follow", followed, colors, scope) }
        }
    }
}
