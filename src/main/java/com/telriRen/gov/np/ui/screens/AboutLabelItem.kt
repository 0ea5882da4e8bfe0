/*
 * Renders the ABOUT section heading as a lazy-list item by passing the l10n result for "ABOUT" to
 * SectionLabel.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.l10n

object AboutLabelItem {
    // ── About ──────────────────────────────────────────────────────────────
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionLabel(l10n("ABOUT"))
    }
}
