/*
 * Wraps a composable lambda that by default shows the text "Report comment".
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@JvmInline value class JhalakUiReportText(private val content: @Composable () -> Unit = { Text("Report comment") }) {}
