/*
 * Holds shared composable lambdas that each emit a single Text label, split between
 * RowScope-receiver lambdas and plain ones with no receiver.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$SpeakerFlowKt` {
  internal val lambda_1: @Composable () -> Unit = { ->
    Text(
      text = "Add a name",
    )
  }

  internal val lambda_2: @Composable RowScope.() -> Unit = { ->
    Text(
    text = "Use name"  )
  }

  internal val lambda_3: @Composable RowScope.() -> Unit = { ->
    Text(
    text = "Cancel"  )
  }

  /**
   * Plain lambda without receiver, unlike the two RowScope ones.
   */
  internal val lambda_4: @Composable () -> Unit = { ->
    Text(
      text = "Name",
    )
  }
}
