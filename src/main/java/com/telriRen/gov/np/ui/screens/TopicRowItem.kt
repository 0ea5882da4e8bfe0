package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

import kotlinx.coroutines.CoroutineScope

/**
 * Row for one hidden topic. Tapping it sends "unhide_topic", and the undo sends "hide_topic" for
 * the same slug.
 */
internal class TopicRowItem(
    private val colors: ChatColors,
    private val topic: RecsApi.NamedTopic,
    private val scope: CoroutineScope,
    private val onChanged: (RecsApi.Prefs) -> Unit,
    private val prefs: MutableState<RecsApi.Prefs?>,
    private val snack: MutableState<String?>,
    private val undo: MutableState<(suspend () -> Unit)?>,
    private val failMsg: String,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override operator fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // The body runs unless the flags masked with 0x51 equal exactly 0x10 while the composer is
        // skipping. For example, changed 0x10 gives 0x10 xor 0x10 = 0.
        if (changed and 0x51 xor 0x10 != 0 || !composer.skipping) {
            // A blank label falls back to the slug, so the row text is never empty.
            ListRow(
                colors,
                topic.label.ifBlank { topic.slug },
                nl("Show again", "फेरि देखाउनुहोस्"),
                {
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
                },
                composer, 0)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
