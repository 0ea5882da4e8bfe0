/*
 * Shows the optional report details hint in English and Nepali via nl, drawn in the faint colour.
 */
package com.telriRen.gov.np.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

@Composable
internal fun ReportDetailsLabel(c: ChatColors) = Text(
    nl("Add details (optional)", "विवरण थप्नुहोस् (ऐच्छिक)"),
    color = c.faint,
)
