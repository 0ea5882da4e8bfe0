/*
 * Renders one hidden topic as a list row with a "Show again" button. Tapping the button sends an
 * unhide request through feedback, together with the shared prefs, snack and undo states and the
 * failure text.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.TopicRowItem(
    colors: ChatColors,
    topic: RecsApi.NamedTopic,
    scope: CoroutineScope,
    onChanged: (RecsApi.Prefs) -> Unit,
    prefs: MutableState<RecsApi.Prefs?>,
    snack: MutableState<String?>,
    undo: MutableState<(suspend () -> Unit)?>,
    failMsg: String,
) {
    // A blank label falls back to the slug, so a topic with label "" and slug "sports" shows as
    // "sports".
    ListRow(
        colors,
        topic.label.ifBlank { topic.slug },
        nl("Show again", "फेरि देखाउनुहोस्"),
        {
            // The request is keyed by slug, and the undo action "hide_topic" hides the topic
            // again.
            feedback(
                scope, onChanged, prefs, snack, undo, failMsg,
                action = "unhide_topic",
                slug = topic.slug,
                msg = nl(
                    "${topic.label} can show again.",
                    "${topic.label} फेरि देखिन सक्छ।",
                ),
                undoAction = "hide_topic",
            )
        })
}
