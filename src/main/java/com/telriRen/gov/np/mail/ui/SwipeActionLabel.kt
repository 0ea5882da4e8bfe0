/*
 * Renders a swipe action's label as a single Text composable.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.mail.SwipeAction

@Composable
internal fun SwipeActionLabel(action: SwipeAction) {
    Text(action.label)
}
