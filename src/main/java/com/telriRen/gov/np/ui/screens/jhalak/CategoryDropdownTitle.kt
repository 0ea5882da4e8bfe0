package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.jhalak.JhalakApi

/**
 * English first; append the Nepali line when the API provides it.
 */
internal fun JhalakApi.SoundCategory.dropdownTitle(): String {
    val en = title
    // A blank Nepali title counts as missing, so the title never ends with a bare separator.
    val ne = title_ne?.takeIf { it.isNotBlank() }
    return if (ne != null) "$en · $ne" else en
}

@Composable
internal fun CategoryDropdownTitle(category: JhalakApi.SoundCategory) {
    Text(category.dropdownTitle())
}
