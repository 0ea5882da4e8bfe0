package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * List item showing only the section label, with the shared colours so it matches the other
 * sections.
 */
internal class ReviewStepTranscriptHeaderLambda(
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
      SectionLabel(colors = colors, text = "Transcript")
    }
  }
}
