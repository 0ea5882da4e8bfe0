/*
 * Renders one lazy-list item: the section label heading the sovereign status group, with its text
 * passed through l10n first.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.l10n

internal object ComposableSingletonsSettingsScreenKt30 {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SectionLabel(l10n("SOVEREIGN STATUS"))
    }
}
