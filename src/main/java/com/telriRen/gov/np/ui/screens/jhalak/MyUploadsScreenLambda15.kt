/*
 * Runs as lazy list item content and passes the heading "Posted" to SectionTitle.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MyUploadsScreenLambda15() {
  SectionTitle("Posted")
}
