/*
 * Renders a fixed Material Close icon; it takes no parameters, so its size and click handling come
 * from the caller.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.ui.theme.Tokens

// Close icon, tinted with the text2 token.
@Composable
internal fun CalendarScreenClose() {
    // Screen readers announce the description "Close".
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Close",
        tint = Tokens.text2,
    )
}
