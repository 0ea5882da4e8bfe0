/*
 * Draws the outlined Material Sell icon; the null content description makes accessibility services
 * treat it as decorative.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object SellIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Outlined.Sell, contentDescription = null)
    }
}
