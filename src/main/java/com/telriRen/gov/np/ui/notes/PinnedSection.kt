/*
 * Renders the pinned-notes block of the Today screen as a lazy-list item: a label followed by one
 * clickable card for each note in pinned, in list order. Tapping a card sets router.notesReturn to
 * Today and then opens that note by id, the same route the open-items rows use.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.notes.Note
import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * "Pinned" today-section — each pinned note is a card with its title and, if not blank, its preview;
 * tapping the card opens the note.
 */
internal class PinnedSection(
    private val colors: PaperColors,
    private val pinned: List<Note>,
    private val router: Router,
) {
    /**
     * Because this is an operator extension on LazyItemScope, an instance is invoked like a
     * function inside a lazy list item. An empty pinned list still draws the label and an empty
     * column.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionLabel(colors, "Pinned")
        Spacer(Modifier.height(6.dp))
        // spacedBy puts 6.dp only between cards, so a single card gets no extra gap.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            pinned.forEach { note ->
                PaperCard(colors, onClick = { router.notesReturn = Screen.Today; router.openNote(note.id) }) {
                    Text(
                        note.displayTitle,
                        color = colors.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A preview that is empty or only whitespace is skipped, so that card shows
                    // just the one-line title.
                    if (note.preview.isNotBlank()) {
                        Text(
                            note.preview,
                            color = colors.ink2,
                            fontSize = 13.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
