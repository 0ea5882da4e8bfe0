/*
 * Wraps LanguageRow so it can sit as a lazy-list item under the Language heading, adding nothing
 * else.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object LanguageRowItem {
    // ── Language ───────────────────────────────────────────────────────────
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LanguageRow()
    }
}
