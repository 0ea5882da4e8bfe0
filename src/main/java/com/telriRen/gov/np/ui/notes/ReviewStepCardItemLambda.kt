/*
 * Renders the review step's summary card as one lazy-list item, wrapping the summary in a
 * PaperCard and passing along the State holders themselves rather than their current values.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.telriRen.gov.np.notes.record.RecorderState
import com.telriRen.gov.np.ui.theme.PaperColors

internal class ReviewStepCardItemLambda(
    private val colors: PaperColors,
    private val elapsedState: State<Long>,
    private val linesState: State<List<RecorderState.Line>>,
    private val marksState: State<List<RecorderState.Bookmark>>
) {
  /**
   * The card's content receiver is handed on as the summary's ColumnScope.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope) {
      // Fresh state values arrive through the State objects.
      PaperCard(colors = colors) { ReviewStepSummaryLambda(colors, elapsedState, linesState, marksState)(this) }
  }
}
