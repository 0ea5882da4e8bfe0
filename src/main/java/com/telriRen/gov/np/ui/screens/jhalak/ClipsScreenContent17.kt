/*
 * Shows a "Delete" label colored with Jx.live instead of the default content color.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ClipsScreenContent17() {
    Text("Delete", color = Jx.live)
}
