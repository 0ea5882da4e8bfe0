/*
 * Builds the hashtag page from two feeds of the same tag. Clips are fetched once into a plain list
 * for a top row, while videos are appended page by page into a snapshot list by loadMore. All
 * paging state is remembered per tag, so opening another tag starts fresh. The trailing more item
 * stays in the list until the feed returns no next cursor.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.jhalak.JhalakApi

/** The hashtag page: a row of clips tagged #[tag], then its videos, paged as the list reaches the end. */
@Composable
fun TagScreen(router: Router, tag: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on tag: a different tag discards the old list, cursor, end flag and error.
    val items = remember(tag) { mutableStateListOf<JhalakApi.Video>() }
    val clips = remember(tag) { mutableStateOf<List<JhalakApi.Video>>(emptyList()) }
    val end = remember(tag) { mutableStateOf(false) }
    val cursor = remember(tag) { mutableStateOf<String?>(null) }
    val loading = remember(tag) { mutableStateOf(false) }
    val error = remember(tag) { mutableStateOf<String?>(null) }

    LaunchedEffect(tag) {
        // A failed clip fetch gives an empty list, which simply hides the Clips section.
        clips.value = runCatching { JhalakApi.tagFeed(tag, "clip", limit = 20).items }.getOrDefault(emptyList())
    }

    Column(Modifier.fillMaxSize().background(Jx.paper)) {
        // Leading # signs are stripped before one is added, so both fun and #fun show as #fun.
        JTopBar("#" + tag.trimStart('#'), onBack)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            if (clips.value.isNotEmpty()) {
                item(key = "clips-title") { SectionTitle("Clips") }
                item(key = "clips") { TagScreenClips(clips.value) }
            }
            item(key = "videos-title") { SectionTitle("Videos") }
            // The v- prefix keeps video keys apart from the fixed keys of the other items.
            items(items.size, key = TagItemKey({ "v-" + it.id }, items), contentType = TagItemContentType({ "video" }, items)) {
                TagVideoItem(items, it)
            }
            // The empty note needs the end reached with neither videos nor clips.
            if (end.value && items.isEmpty() && clips.value.isEmpty()) item(key = "empty") { TagEmptyItem(tag.trimStart('#')) }
            if (!end.value) item(key = "more") { TagScreenItem(items, end, tag, cursor, loading, error, scope) }
        }
    }
}

/** Appends the next page of videos tagged [tag]; an error is kept for the footer's retry. */
internal suspend fun loadMore(
    loading: MutableState<Boolean>, end: MutableState<Boolean>, tag: String,
    cursor: MutableState<String?>, items: SnapshotStateList<JhalakApi.Video>, error: MutableState<String?>,
) {
    // A second call while one is running, or after the end, returns at once.
    if (loading.value || end.value) return
    loading.value = true
    runCatching { JhalakApi.tagFeed(tag, "video", cursor.value) }
        .onSuccess { page ->
            items.addAll(page.items.filter { v -> items.none { it.id == v.id } })
            // A null next cursor marks the end of the feed.
            cursor.value = page.next_cursor; end.value = page.next_cursor == null; error.value = null
        }
        .onFailure { if (it is kotlinx.coroutines.CancellationException) { loading.value = false; throw it }; error.value = it.message ?: "Couldn't load videos." }
    loading.value = false
}

/** Opens [v] on the Watch page. */
internal fun tagVideoClick(v: JhalakApi.Video): () -> Unit = tagScreenWatchClick(v)
