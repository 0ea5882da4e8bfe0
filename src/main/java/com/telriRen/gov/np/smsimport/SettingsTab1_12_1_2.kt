/*
 * Draws the close icon used on a custom sender's remove button.
 */
package com.telriRen.gov.np.smsimport

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

// Close icon of the remove button for a custom sender.
internal class SettingsTab1_12_1_2(
    private val p: PaperColors,
) {
    @Composable
    operator fun invoke() {
        // The nl text is the icon's content description, so screen readers announce it; ink3 tints
        // it.
        Icon(Icons.Outlined.Close, nl("Remove", "हटाउनुहोस्"), tint = p.ink3)
    }
}
