/*
 * Shows a fixed, muted hint as a lazy-list item when the review step has no live transcript to
 * list.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.ui.theme.PaperColors

internal class ReviewStepEmptyTranscriptLambda(
    private val colors: PaperColors
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
      // colors.ink3 is the same muted colour the suggestions hint uses.
      Text(text = "No live transcript. Identify speakers after saving to get one.", color = colors.ink3
          , fontSize = 14.sp)
  }
}
