/*
 * Shows the "Not interested" label in the default text style and color.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ClipsScreenContent3() {
    Text("Not interested")
}
