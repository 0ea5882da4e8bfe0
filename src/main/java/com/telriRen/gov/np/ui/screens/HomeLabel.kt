/*
 * Renders the given string as 13 sp text in the theme's danger color, and can only be called
 * inside a lazy grid item.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.ui.theme.Tokens

@Composable
internal fun LazyGridItemScope.HomeLabel(e: String) {
    Text(
        text = e,
        color = Tokens.danger,
        fontSize = 13.sp
    )
}
