/*
 * Renders one lazy-list item as a SovereignRow with the email icon for the email relay setting.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.l10n

internal object ComposableSingletonsSettingsScreenKt5 {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The label goes through l10n, while the address is a fixed literal and is not passed
        // through l10n.
        SovereignRow(Icons.Filled.Email, l10n("Email relay"), "mail@relay.example")
    }
}
