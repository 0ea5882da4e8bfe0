/*
 * Holds a vault entry's text and icon; timestamp and size are strings.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class VaultItem(
    val title: String,
    val subtitle: String,
    val timestamp: String,
    val icon: ImageVector,
    val size: String
)
