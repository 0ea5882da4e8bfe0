/*
 * Row-scoped composable showing a Reopen label in the palette's green, built by nl from English,
 * Nepali and Hindi wordings.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
private fun RowScope.ReopenText(p: PaperColors) {
    Text(
        nl(
            "Reopen",
            "फेरि खोल्नुहोस्", "फिर से खोलें",
        ), color = p.green
    )
}
