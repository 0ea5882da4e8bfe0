/*
 * Holds fixed composable lambdas that each emit one Text label, kept as vals so every use shares
 * the same instance rather than building a new lambda on each composition. Those typed with a
 * RowScope receiver can only be invoked inside a Row scope; the rest take no receiver.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lambdas extracted from [NotesListScreen].
 */
object ComposableSingletonsNotesListScreenKt {
  internal val lambda_1: @Composable () -> Unit = { ->
    Text(
      text = "No entries for this day.",
    )
  }

  internal val lambda_2: @Composable () -> Unit = { ->
    Text(
      text = "Save this recording?",
    )
  }

  internal val lambda_3: @Composable RowScope.() -> Unit = { ->
    Text(
    text = "Add"  )
  }

  internal val lambda_4: @Composable RowScope.() -> Unit = { ->
    Text(
    text = "Delete"  )
  }

  internal val lambda_5: @Composable () -> Unit = { ->
    Text(
      text = "This entry will no longer appear in its note.",
    )
  }

  internal val lambda_6: @Composable () -> Unit = { ->
    Text(
      text = "Keep",
    )
  }

  /**
   * Same label as lambda_4 but with no receiver, so the two are not interchangeable across slot
   * types.
   */
  internal val lambda_7: @Composable () -> Unit = { ->
    Text(
    text = "Delete"  )
  }
}
