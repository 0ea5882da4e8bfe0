/*
 * Runs a full-screen dialog for choosing a sound. The tab, search text, category, list and paging
 * cursor are kept as state in the composable, and a change to any of the first three reloads the
 * first page. load fetches a page from JhalakApi and writes the list, cursor, error and
 * trending-empty flag back into that state; the footer item handles the later pages and the upload
 * entry. One shared preview plays at most one sound, and it is stopped before every pick or close.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telriRen.gov.np.core.jhalak.JhalakApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** Jhalak's sound picker for a clip: tabs, search, category, preview, and uploading a new sound. */
@Composable
fun SoundPicker(onPick: (JhalakApi.Sound) -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val preview = rememberSoundPreview()
    val loading = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val tab = remember { mutableStateOf(SoundTab.ForYou) }
    val items = remember { mutableStateOf<List<JhalakApi.Sound>>(emptyList()) }
    val cursor = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    val trendingEmpty = remember { mutableStateOf(false) }
    val category = remember { mutableStateOf<String?>(null) }
    val categories = remember { mutableStateOf<List<JhalakApi.SoundCategory>>(emptyList()) }
    val uploading = remember { mutableStateOf(false) }
    // A new tab, category or search starts from the first page; typing waits a moment first.
    LaunchedEffect(tab.value, category.value, query.value) {
        // A change to any key cancels the running effect, delay included. While typing, only the
        // text left after a 300 ms pause is searched; a blank query loads at once.
        if (query.value.isNotBlank()) delay(300)
        loadFirstPage(loading, err, tab, items, cursor, query, trendingEmpty, category, categories)
    }
    // The preview is stopped before the dialog goes, whether from the bar's close button or an
    // outside dismiss.
    val close = { preview.stop(); onDismiss() }
    // Without the platform default width the dialog fills the screen.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Jx.dark)) {
            JTopBar("Add a sound", close, dark = true)
            OutlinedTextField(
                value = query.value, onValueChange = { query.value = it }, singleLine = true,
                placeholder = { SearchHintText(tab) }, trailingIcon = { ClearQueryButton(query) },
                colors = darkFieldColors(), modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            )
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SoundTab.entries.forEach { t -> Pill(t.label, tab.value == t, dark = true) { tab.value = t } }
            }
            // The category row appears only once load has fetched a non-empty category list; All
            // clears the filter with null.
            if (categories.value.isNotEmpty()) {
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Pill("All", category.value == null, dark = true) { category.value = null }
                    categories.value.forEach { c -> Pill(c.title, category.value == c.id, dark = true) { category.value = c.id } }
                }
            }
            if (trendingEmpty.value) Text("Nothing is trending yet.", color = Jx.onDark2, modifier = Modifier.padding(16.dp))
            err.value?.let { Text(it, color = Jx.live, modifier = Modifier.padding(16.dp)) }
            LazyColumn(Modifier.weight(1f)) {
                // Items are keyed by id, which a LazyColumn requires to be unique; load removes
                // repeated ids when it appends a page.
                items(items.value.size, key = { items.value[it].id }) { vi ->
                    SoundPickerItemContent(items.value, preview, haptic, onPick, err, vi)
                }
                // The footer item is always present after the list, whatever its length.
                item {
                    SoundListFooter(loading, cursor, scope, err, tab, items, query, trendingEmpty, category, categories, uploading)
                }
            }
        }
    }
    // A published upload, or the existing sound a duplicate points to, is picked for the clip.
    if (uploading.value) SoundUploadDialog(
        onClose = { s -> uploading.value = false; if (s != null) { preview.stop(); onPick(s) } },
        onUse = { s -> uploading.value = false; preview.stop(); onPick(s) },
    )
}

/** Loads a page of the picker's list for the current tab, search and category; [append] adds the next page. */
internal suspend fun load(
    loadingState: MutableState<Boolean>,
    errState: MutableState<String?>,
    tabState: MutableState<SoundTab>,
    itemsState: MutableState<List<JhalakApi.Sound>>,
    cursorState: MutableState<String?>,
    queryState: MutableState<String>,
    trendingEmptyState: MutableState<Boolean>,
    categoryState: MutableState<String?>,
    categoriesState: MutableState<List<JhalakApi.SoundCategory>>,
    append: Boolean,
) {
    // The flag is raised and any earlier error is cleared before the request, so an old message
    // does not sit beside a new load.
    loadingState.value = true
    errState.value = null
    try {
        // Categories are fetched only while their list is still empty. A failure leaves it empty,
        // so the next load tries again instead of failing the sound list.
        if (categoriesState.value.isEmpty()) categoriesState.value = runCatching { JhalakApi.soundCategories() }.getOrDefault(emptyList())
        // The first page is asked for with a null cursor; only an append sends the stored one.
        val page = JhalakApi.sounds(tabState.value.api, queryState.value, categoryState.value, if (append) cursorState.value else null)
        // Appending merges the pages and drops repeats by id, keeping the first: [a, b] plus a
        // page [b, c] gives [a, b, c]. A first page replaces the list outright.
        itemsState.value = if (append) (itemsState.value + page.items).distinctBy { it.id } else page.items
        cursorState.value = page.next_cursor
        // Set only for an empty first page of Trending; any other tab, or an appended page, clears
        // it.
        trendingEmptyState.value = tabState.value == SoundTab.Trending && !append && page.items.isEmpty()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // An exception with no message falls back to the fixed text.
        errState.value = e.message ?: "Couldn't load sounds."
    } finally {
        loadingState.value = false
    }
}

/** One sound in the picker: cover with a preview button, title, creator and length; tapping the row picks it. */
@Composable
internal fun SoundListRow(sound: JhalakApi.Sound, preview: SoundPreview, onClick: () -> Unit, onError: (String) -> Unit) {
    // Only the sound whose id the preview holds shows as playing; every other row shows a play
    // icon and no progress ring.
    val playing = preview.playingId == sound.id
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        SoundCover(sound, 52.dp, 8.dp) {
            PreviewButton(playing, if (playing) preview.progress else 0f, 30.dp) {
                // A sound with neither a preview URL nor an audio URL can't be played, so the tap
                // reports an error instead of calling toggle.
                if (sound.previewUrl == null && sound.audioUrl == null) onError("No preview for this sound.") else preview.toggle(sound)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(sound.title, color = Jx.onDark, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Length and use count are formatted by fmtDuration and fmtCount. The title is
            // ellipsized, and the second line is cut at one line.
            Text("${sound.creatorLabel} · ${fmtDuration(sound.duration_ms)}", color = Jx.onDark2, fontSize = 13.sp, maxLines = 1)
        }
        Text(fmtCount(sound.uses_count), color = Jx.onDark2, fontSize = 12.sp)
    }
}

/** What an empty list says; under My sounds it offers an upload. */
@Composable
internal fun EmptySounds(tab: SoundTab, query: String, onUpload: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The query is echoed only when it has non-blank text.
        Text(if (query.isNotBlank()) "No sounds match \"$query\"." else "No sounds here yet.", color = Jx.onDark2)
        // The upload offer appears only on the Mine tab.
        if (tab == SoundTab.Mine) TextButton(onClick = onUpload) { Text("Upload a sound file", color = Jx.accent) }
    }
}

@Composable
internal fun LoadMoreLabel() {
    Text("Load more", color = Jx.accent)
}

@Composable
internal fun ClearQueryIcon() {
    Icon(Icons.Filled.Close, contentDescription = "Clear", tint = Jx.onDark2)
}

/** Picks [sound]: a tick of feedback, the preview stops, then [onPick]. */
internal fun pick(haptic: HapticFeedback, preview: SoundPreview, onPick: (JhalakApi.Sound) -> Unit, sound: JhalakApi.Sound) {
    // A light haptic tick confirms the pick.
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    // The preview stops before onPick, so no sound keeps playing once the picker hands the sound
    // back.
    preview.stop()
    onPick(sound)
}
