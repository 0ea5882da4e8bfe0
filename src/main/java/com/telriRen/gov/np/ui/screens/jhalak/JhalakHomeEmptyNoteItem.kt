package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Item DSL for the empty-state note; signed-in viewers get a nudge copy.

private class JhalakHomeEmptyNoteItem(private val signedIn: Boolean) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Only signedIn changes the output; signed-out viewers get null instead of the nudge line.
        EmptyNote(
            "No videos yet.",
            if (signedIn) "Be the first: tap + to post a clip, a video or a story." else null,
        )
    }
}
