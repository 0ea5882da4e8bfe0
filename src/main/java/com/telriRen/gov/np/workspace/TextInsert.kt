/*
 * Describes an insertable block, with its label, icon and a make factory.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.ui.graphics.vector.ImageVector

data class TextInsert(
    val type: String,
    val label: () -> String,
    val icon: ImageVector,
    val make: () -> Block,
)
