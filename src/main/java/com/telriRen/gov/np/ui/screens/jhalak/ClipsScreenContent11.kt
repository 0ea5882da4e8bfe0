/*
 * Shows the deletion warning as one unstyled Text, so its wrapping, style and color come from the
 * surrounding context.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ClipsScreenContent11() {
    Text("It's removed for everyone, including its views, likes and comments. This can't be undone.")
}
