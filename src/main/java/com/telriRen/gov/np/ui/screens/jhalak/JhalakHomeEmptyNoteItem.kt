package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Item DSL for the empty-state note; signed-in viewers get a nudge copy.

@Composable
internal fun LazyItemScope.JhalakHomeEmptyNoteItem(signedIn: Boolean) {
        // Only signedIn changes the output; signed-out viewers get null instead of the nudge line.
        EmptyNote(
            "No videos yet.",
            if (signedIn) "Be the first: tap + to post a clip, a video or a story." else null,
        )
}
