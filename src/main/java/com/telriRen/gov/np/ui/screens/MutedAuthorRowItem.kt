/*
 * Renders one muted account as a list row with an Unmute button. Tapping the button sends an
 * unmute request through feedback, together with the shared prefs, snack and undo states and the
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
internal fun LazyItemScope.MutedAuthorRowItem(
    author: RecsApi.MutedAuthor,
    colors: ChatColors,
    scope: CoroutineScope,
    onChanged: (RecsApi.Prefs) -> Unit,
    prefs: MutableState<RecsApi.Prefs?>,
    snack: MutableState<String?>,
    undo: MutableState<(suspend () -> Unit)?>,
    failMsg: String,
) {
    // Strips every leading @ and then adds exactly one, so both "@@abc" and "abc" display as
    // "@abc".
    var handle = "@" + author.handle.trimStart('@')
    ListRow(
        colors,
        if (author.name.isBlank()) handle else "${author.name}  $handle",
        nl("Unmute", "अनम्युट"),
        {
            // Sends the raw author.handle, not the display form. The undo action "mute_author"
            // reverses the unmute.
            feedback(
                scope, onChanged, prefs, snack, undo, failMsg,
                action = "unmute_author",
                handle = author.handle,
                msg = nl("$handle unmuted.", "$handle अनम्युट गरियो।"),
                undoAction = "mute_author",
            )
        })
}
