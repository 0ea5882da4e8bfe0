/*
 * Shows a one-line warning that the deletion takes effect for everyone.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun StoriesViewerLambda2() {
    Text(text = "It will be removed for everyone right away.")
}
