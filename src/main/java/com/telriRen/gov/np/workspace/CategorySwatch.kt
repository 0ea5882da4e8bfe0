/*
 * Draws an 8dp Swatch in the colour that Categories.of returns for the key.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun categorySwatch(key: String) = Swatch(Categories.of(key).color, 8.dp)
