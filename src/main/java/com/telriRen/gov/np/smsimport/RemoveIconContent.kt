/*
 * Composable that draws the outlined Close icon, tinted with the theme's ink3 colour, with an
 * accessibility description built from nl's English and Nepali "Remove" wording.
 */
package com.telriRen.gov.np.smsimport

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

internal class RemoveIconContent(private val p: PaperColors) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Outlined.Close, tint = p.ink3, contentDescription = nl("Remove", "हटाउनुहोस्"))
    }
}
