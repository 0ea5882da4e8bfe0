/*
 * Emits a category's ne and en names as two Text elements, the second smaller and in ink3; the
 * caller's layout decides how they sit.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun CategoryNames(
    category: Category,
    colors: PaperColors,
) {
    Text(text = category.ne, color = colors.ink, fontSize = 12.sp)
    Text(text = category.en, color = colors.ink3, fontSize = 10.sp)
}
