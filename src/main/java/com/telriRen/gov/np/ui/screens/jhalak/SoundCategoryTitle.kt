/*
 * Renders a category's title and appends title_ne after a middle dot when that text is present.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.jhalak.JhalakApi

@Composable
private fun SoundCategoryTitle(category: JhalakApi.SoundCategory) {
    val en = category.title
    // A null or blank title_ne becomes null, so "Rock" with "  " shows "Rock", not "Rock · ".
    val ne = category.title_ne?.takeIf { it.isNotBlank() }
    Text(
        text = if (ne != null) "$en · $ne" else en,
        fontSize = 12.5.sp,
    )
}
