/*
 * Renders the open-items block of the Today screen as a lazy-list item: a label, then one card
 * with a row for each (note, line) pair in openItems, in list order. Each row has two separate
 * actions. The checkbox launches saveToggledNote on the supplied scope, so that suspend work runs
 * outside composition. The text column opens the owning note through the router.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.Screen
import com.telriRen.gov.np.notes.Markdown
import com.telriRen.gov.np.notes.Note
import com.telriRen.gov.np.ui.theme.PaperColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * "Open items" today-section. Each open task line is an unchecked checkbox (checking it launches the
 * check-off of that line in its note) plus a tap target that opens the source note.
 */
internal class OpenItemsSection(
    private val colors: PaperColors,
    private val openItems: List<Pair<Note, Markdown.Line>>,
    private val scope: CoroutineScope,
    private val router: Router,
) {
    /**
     * Because this is an operator extension on LazyItemScope, an instance is called like a
     * function inside a lazy list item block. An empty openItems still draws the label and an
     * empty card.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionLabel(colors, "Open items in your notes")
        Spacer(Modifier.height(6.dp))
        PaperCard(colors) {
            openItems.forEachIndexed { i, (note, line) ->
                if (i > 0) Spacer(Modifier.height(4.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // checked is fixed at false, so the box never shows a tick of its own. The
                    // Boolean passed to onCheckedChange is ignored, and each tap starts a new
                    // coroutine.
                    Checkbox(
                        checked = false,
                        onCheckedChange = { scope.launch { saveToggledNote(note, line) } },
                        colors = CheckboxDefaults.colors(checkedColor = colors.green, uncheckedColor = colors.ink3),
                    )
                    // weight(1f) gives the text column all the width left after the checkbox, so
                    // both Texts can ellipsize. notesReturn is assigned before openNote, so it is
                    // already set when openNote runs.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { router.notesReturn = Screen.Today; router.openNote(note.id) },
                    ) {
                        Text(
                            Markdown.stripInline(line.text),
                            color = colors.ink,
                            fontSize = 14.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            note.displayTitle,
                            color = colors.ink3,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
