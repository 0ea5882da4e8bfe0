package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

import kotlinx.coroutines.CoroutineScope

/**
 * Row for one muted author. Tapping it unmutes, and the undo mutes the author again.
 */
internal class MutedAuthorRowItem(
    private val author: RecsApi.MutedAuthor,
    private val colors: ChatColors,
    private val scope: CoroutineScope,
    private val onChanged: (RecsApi.Prefs) -> Unit,
    private val prefs: MutableState<RecsApi.Prefs?>,
    private val snack: MutableState<String?>,
    private val undo: MutableState<(suspend () -> Unit)?>,
    private val failMsg: String,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override operator fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        if (changed and 0x51 xor 0x10 != 0 || !composer.skipping) {
            // Forces exactly one leading '@', so "bob" and "@@bob" both become "@bob".
            var handle = "@" + author.handle.trimStart('@')
            // With a blank name only the handle shows. Otherwise the name and handle are joined by
            // two spaces.
            ListRow(
                colors,
                if (author.name.isBlank()) handle else "${author.name}  $handle",
                nl("Unmute", "अनम्युट"),
                {
                    // The request carries author.handle as stored, not the '@'-normalised form
                    // used in the text.
                    feedback(
                        scope, onChanged, prefs, snack, undo, failMsg,
                        action = "unmute_author",
                        handle = author.handle,
                        msg = nl("$handle unmuted.", "$handle अनम्युट गरियो।"),
                        undoAction = "mute_author",
                    )
                },
                composer, 0)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
