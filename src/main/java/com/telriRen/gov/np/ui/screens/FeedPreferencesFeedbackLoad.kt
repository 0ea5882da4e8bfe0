package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.RecsApi

/**
 * Sends the [undoAction] feedback for [topic] / [author] and applies the returned
 * `Prefs` via [FeedPreferencesDialogApply]. If the server returns no prefs, they are
 * reloaded with `RecsApi.prefs()`; a failure of that reload is ignored.
 */
suspend fun feedbackLoad(
    undoAction: String,
    topic: String?,
    author: String?,
    onChanged: (RecsApi.Prefs) -> Unit,
    prefsState: MutableState<RecsApi.Prefs?>
) {
    // Exceptions from feedback are not caught here and reach the caller; only the fallback reload
    // is guarded.
    val fp = RecsApi.feedback(undoAction, topic = topic, author = author)
    if (fp != null) FeedPreferencesDialogApply(onChanged, prefsState, fp)
    else runCatching { RecsApi.prefs() }.onSuccess {
        FeedPreferencesDialogApply(onChanged, prefsState, it)
    }
}
