/*
 * Renders the PEOPLE section heading in the lazy list by passing the l10n result for "PEOPLE" to
 * SectionLabel.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.l10n

object PeopleLabelItem {
    // ── People ─────────────────────────────────────────────────────────────
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionLabel(l10n("PEOPLE"))
    }
}
