/*
 * Renders one lazy-list item as a SovereignRow with the message icon for the SMS gateway setting.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Message
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.l10n

internal object ComposableSingletonsSettingsScreenKt4 {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The label goes through l10n, while the gateway name is a fixed literal and is not passed
        // through l10n.
        SovereignRow(Icons.Filled.Message, l10n("SMS gateway"), "Aakash SMS")
    }
}
