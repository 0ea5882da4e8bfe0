/*
 * Shows the question "Delete this story?" as plain text.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun StoriesViewerLambda13() {
    Text(text = "Delete this story?")
}
