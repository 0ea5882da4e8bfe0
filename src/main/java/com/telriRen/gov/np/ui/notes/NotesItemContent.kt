/*
 * Builds the body of each lazy-list item by index. Each row opens its note on click and stores it
 * as the menu target on long press.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.notes.Note
import com.telriRen.gov.np.ui.theme.PaperColors

internal fun notesItemContent(items: List<Note>, c: PaperColors, router: Router, menuFor: MutableState<Note?>): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val n = items[index]
    NoteRow(
        colors = c, note = n,
        onClick = noteOpenAction(n, router),
        onLong = menuOpenAction(n, menuFor),
    )
}
