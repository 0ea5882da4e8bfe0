/*
 * Row-scoped delete button content: passes English, Nepali and Hindi forms of "Delete" to nl and
 * tints the result with Tokens.danger.
 */
package com.telriRen.gov.np.ui.screens.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.Tokens

internal val TripScreenLambda1: @Composable RowScope.() -> Unit = {
    Text(
        nl("Delete", "मेटाउनुहोस्", "हटाएँ"),
        color = Tokens.danger,
    )
}
