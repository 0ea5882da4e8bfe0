/*
 * Draws the outlined Material Groups icon; the null content description makes accessibility
 * services treat it as decorative.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object GroupsIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Outlined.Groups, contentDescription = null)
    }
}
