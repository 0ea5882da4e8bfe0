/*
 * Thin read and write helpers for the Compose state holders behind the stories viewer, plus
 * wrappers that call StoriesViewer and StoryPerson again with unchanged arguments. Each setter
 * writes straight into the holder it is given, so Compose invalidates whatever reads that holder
 * and it recomposes.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.jhalak.JhalakApi

/**
 * Returns the holder's current value, which is nullable, so callers must handle the case where no
 * StoryViewers is stored.
 */
private fun seenBySheetViewers(seenByViewers: MutableState<JhalakApi.StoryViewers?>): JhalakApi.StoryViewers? = seenByViewers.value

private fun seenBySheetQuery(seenByQuery: MutableState<String>): String = seenByQuery.value

internal fun setStoryPersonVideos(storyPersonVideos: MutableState<List<JhalakApi.Video>?>, value: List<JhalakApi.Video>?) { storyPersonVideos.value = value }

/**
 * Writes intValue, the unboxed field of MutableIntState. Nothing here checks bounds, so the caller
 * must keep the index in range.
 */
internal fun setStoryPersonIndex(storyPersonIndex: MutableIntState, value: Int) { storyPersonIndex.intValue = value }

/**
 * Uses floatValue for the same unboxed reason, and stores any Float as given, including values
 * outside 0 to 1.
 */
private fun setStoryPersonProgress(storyPersonProgress: MutableFloatState, value: Float) { storyPersonProgress.floatValue = value }

internal fun setReplyText(replyText: MutableState<String>, value: String) { replyText.value = value }

/**
 * Accepts null and stores it as is.
 */
internal fun setReplyTarget(delegate: MutableState<String?>, value: String?) { delegate.value = value }

private fun setSeenByViewers(seenByViewers: MutableState<JhalakApi.StoryViewers?>, value: JhalakApi.StoryViewers?) { seenByViewers.value = value }

private fun setSeenByQuery(seenByQuery: MutableState<String>, value: String) { seenByQuery.value = value }

// Re-runs StoriesViewer with the same arguments when its scope recomposes.
@Composable
private fun storiesViewerRestartFirst(router: Router, tray: List<JhalakApi.TrayEntry>, startIndex: Int, onClose: () -> Unit) {
    StoriesViewer(router, tray, startIndex, onClose);
}

/**
 * Makes the same call as the first StoriesViewer wrapper; the two differ only in name.
 */
@Composable
private fun storiesViewerRestartSecond(router: Router, tray: List<JhalakApi.TrayEntry>, startIndex: Int, onClose: () -> Unit) {
    StoriesViewer(router, tray, startIndex, onClose);
}

// Re-runs StoryPerson with the same arguments when its scope recomposes.
@Composable
private fun storyPersonRestartFirst(router: Router, entry: JhalakApi.TrayEntry, showStoryHeader: Boolean, onPrevPerson: () -> Unit, onNextPerson: () -> Unit, onClose: () -> Unit) {
    StoryPerson(router, entry, showStoryHeader, onPrevPerson, onNextPerson, onClose);
}

/**
 * Makes the same call as the first StoryPerson wrapper.
 */
@Composable
private fun storyPersonRestartSecond(router: Router, entry: JhalakApi.TrayEntry, showStoryHeader: Boolean, onPrevPerson: () -> Unit, onNextPerson: () -> Unit, onClose: () -> Unit) {
    StoryPerson(router, entry, showStoryHeader, onPrevPerson, onNextPerson, onClose);
}
