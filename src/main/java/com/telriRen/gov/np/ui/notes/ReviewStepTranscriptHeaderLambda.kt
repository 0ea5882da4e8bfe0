/*
 * Emits the "Transcript" section label as its own lazy-list item, using the shared SectionLabel
 * styling.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.ui.theme.PaperColors

internal class ReviewStepTranscriptHeaderLambda(
    private val colors: PaperColors
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
      SectionLabel(colors = colors, text = "Transcript")
  }
}
