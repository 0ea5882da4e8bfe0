/*
 * File-private body text, passed through nl like the title and Cancel label, and callable outside
 * a Row.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl

/** Body text of the clear-history confirmation. */
@Composable
private fun FeedPreferencesFreshStart() {
    // The warning says the reset cannot be undone, while hidden topics and muted accounts are
    // kept.
    Text(
        nl(
            "Your feed will start fresh. This can't be undone. Hidden topics and muted accounts stay.",
            "तपाईंको फिड नयाँ सुरु हुन्छ। यो फिर्ता हुँदैन। लुकाइएका विषय र म्युट गरिएका खाता रहन्छन्।",
        )
    )
}
