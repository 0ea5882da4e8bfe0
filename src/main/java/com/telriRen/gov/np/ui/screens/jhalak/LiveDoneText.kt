/*
 * Wraps a RowScope composable lambda, matching a Material button's content slot, defaulting to the
 * text "Done".
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@JvmInline value class LiveDoneText(private val content: @Composable RowScope.() -> Unit = {Text("Done")}) {}
