/*
 * Row-scoped share button content that passes English, Nepali and Hindi forms of "Share" to nl.
 */
package com.telriRen.gov.np.ui.screens.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

internal val TripScreenLambda5: @Composable RowScope.() -> Unit = {
    Text(nl("Share", "साझा गर्नुहोस्", "साझा करें"))
}
