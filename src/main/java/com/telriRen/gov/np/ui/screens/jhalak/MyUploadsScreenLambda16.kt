/*
 * Runs as lazy list item content and passes EmptyNote a short heading and a longer line saying
 * where uploads will appear.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MyUploadsScreenLambda16() {
  EmptyNote("Nothing here yet.",
      "Your videos, clips and stories will show up here with their status.")
}
