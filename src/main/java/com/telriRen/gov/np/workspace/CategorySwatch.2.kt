/*
 * Draws a category's colour through Swatch at a fixed 8 dp size.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun CategorySwatch(category: Category) {
    Swatch(category.color, 8.dp)
}
