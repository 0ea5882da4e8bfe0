/*
 * Shows the plain "Report" label, styled entirely by the caller's surrounding text context.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ClipsScreenContent5() {
    Text("Report")
}
