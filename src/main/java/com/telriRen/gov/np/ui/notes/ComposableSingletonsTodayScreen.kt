/*
 * Holds one composable lambda that places a 40 dp tall Spacer, typed with a LazyItemScope receiver
 * so it can only run as lazy list item content.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lambdas extracted from [TodayScreen].
 */
object ComposableSingletonsTodayScreenKt {
  internal val lambda_1: @Composable LazyItemScope.() -> Unit = { ->
    Spacer(modifier = Modifier.height(40.dp))
  }
}
