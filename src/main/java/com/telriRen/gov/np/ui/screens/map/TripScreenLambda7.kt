/*
 * Row-scoped delete button content in the danger colour, with the same text and styling as
 * TripScreenLambda1.
 */
package com.telriRen.gov.np.ui.screens.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.Tokens

internal val TripScreenLambda7: @Composable RowScope.() -> Unit = {
    Text(
        nl("Delete", "मेटाउनुहोस्", "हटाएँ"),
        color = Tokens.danger,
    )
}
