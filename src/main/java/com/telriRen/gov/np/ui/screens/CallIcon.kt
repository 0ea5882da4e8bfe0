/*
 * Returns a composable lambda that draws a filled call icon in the palette's green.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.Api

/** Trailing voice-call icon for a contact row. */
internal fun CallIcon(contact: Api.Contact): @Composable () -> Unit = @Composable {
    // The content description includes the contact's name, so screen readers announce whom the
    // icon calls.
    Icon(Icons.Filled.Call, contentDescription = "Call ${contact.display_name}", tint = PeoplePalette.green)
}
