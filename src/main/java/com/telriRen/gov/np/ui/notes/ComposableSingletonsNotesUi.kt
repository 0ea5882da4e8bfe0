/*
 * Holds one RowScope composable lambda that emits nothing, for empty row slots.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsNotesUiKt {
  internal val lambda_1: @Composable RowScope.() -> Unit = { -> }
}
