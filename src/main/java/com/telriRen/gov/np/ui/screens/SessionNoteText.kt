/*
 * Shows the info-card note about the session being forgotten, using default Text styling with no
 * colour or size tokens.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl

object SessionNoteText {
    // ── Info card ──────────────────────────────────────────────────────────
    @Composable
    operator fun invoke() {
        Text(
            nl(
                "This phone forgets your session. Your secure " +
                    "messaging keys stay on this phone.",
                "यो फोनले तपाईंको सत्र बिर्सन्छ। सुरक्षित " +
                    "सन्देशका कुञ्जीहरू यही फोनमा रहन्छन्।",
                "यह फ़ोन आपका सत्र भूल जाएगा। सुरक्षित संदेश " +
                    "की कुंजियाँ इसी फ़ोन पर रहेंगी।",
            )
        )
    }
}
