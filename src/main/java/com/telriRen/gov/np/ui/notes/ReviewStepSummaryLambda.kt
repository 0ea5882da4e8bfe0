/*
 * Draws the review summary inside a column: the elapsed time as a large monospaced clock, then a
 * line counting transcript lines and bookmarks.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.notes.record.RecorderState
import com.telriRen.gov.np.ui.theme.PaperColors

internal class ReviewStepSummaryLambda(
    private val colors: PaperColors,
    private val elapsedState: State<Long>,
    private val linesState: State<List<RecorderState.Line>>,
    private val marksState: State<List<RecorderState.Bookmark>>
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
      // Reading .value during composition subscribes this code, so the clock and counts redraw
      // when the states change.
      Text(text = NotesFormat.clock(elapsedState.value), color = colors.ink,
          fontSize = 28.sp, fontFamily = FontFamily.Monospace)
      // With 42 lines and 3 bookmarks this reads "42 transcript lines · 3 bookmarks".
      Text(text = linesState.value.size.toString() +
          " transcript lines · " + marksState.value.size + " bookmarks", color = colors.ink3
          , fontSize = 13.sp)
  }
}
