/*
 * Renders the PRIVACY section heading by passing nl an English string and a Devanagari-script
 * string, instead of a single l10n key.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl

object PrivacyLabelItem {
    // ── Privacy ────────────────────────────────────────────────────────────
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionLabel(nl("PRIVACY", "गोपनीयता"))
    }
}
