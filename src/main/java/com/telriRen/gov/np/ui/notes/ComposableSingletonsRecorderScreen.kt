/*
 * Holds fixed composable lambdas that emit one Text label each, kept as vals so every caller
 * shares a single instance across compositions. The receiver type decides where each can be used:
 * RowScope lambdas need a Row scope, while the others take no receiver at all.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lambdas extracted from [RecorderScreen].
 */
object `ComposableSingletons$RecorderScreenKt` {
  /**
   * Keeps a RowScope receiver, unlike the receiverless Keep label in the notes list singletons.
   */
  internal val lambda_1: @Composable RowScope.() -> Unit = { ->
    Text(
      text = "Keep",
    )
  }

  internal val lambda_2: @Composable () -> Unit = { ->
    Text(
      text = "Discard this recording?",
    )
  }

  internal val lambda_3: @Composable () -> Unit = { ->
    Text(
      text = "The audio and transcript are deleted from this phone.",
    )
  }

  internal val lambda_4: @Composable RowScope.() -> Unit = { ->
    Text(
    text = "Add"  )
  }

  internal val lambda_5: @Composable RowScope.() -> Unit = { ->
    Text(
    text = "Cancel"  )
  }

  internal val lambda_6: @Composable () -> Unit = { ->
    Text(
      text = "Label (optional)",
    )
  }
}
