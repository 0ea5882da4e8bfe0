package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * List item shown in place of transcript lines. It uses only fixed text and colours, so it never
 * depends on recorder state.
 */
internal class ReviewStepEmptyTranscriptLambda(
    private val colors: PaperColors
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
      Text(text = "No live transcript. Identify speakers after saving to get one.", color = colors.ink3
          , fontSize = 14.sp)
    }
  }
}
