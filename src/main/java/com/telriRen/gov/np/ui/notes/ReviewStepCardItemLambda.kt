package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda

import com.telriRen.gov.np.notes.record.RecorderState
import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * List item that wraps the recording summary in a PaperCard.
 */
internal class ReviewStepCardItemLambda(
    private val colors: PaperColors,
    private val elapsedState: State<Long>,
    private val linesState: State<List<RecorderState.Line>>,
    private val marksState: State<List<RecorderState.Bookmark>>
) : Function3<LazyItemScope, Composer, Int, Unit> {
  public override fun invoke(
    scope: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    // Nothing changed and the composer allows skipping: reuse the previous output.
    if ((changed and 81) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      // The fixed key lets the remembered inner lambda survive recomposition. Fresh state values
      // arrive through the State objects rather than a new lambda.
      PaperCard(colors = colors, content = rememberComposableLambda(653503510, true,
          ReviewStepSummaryLambda(colors, elapsedState, linesState, marksState))
          as @Composable ColumnScope.() -> Unit)
    }
  }
}
