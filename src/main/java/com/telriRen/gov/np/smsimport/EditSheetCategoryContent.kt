/*
 * Lays out one button per category of the kind in kindState, labelled in Nepali or English
 * according to useNepali.
 */
package com.telriRen.gov.np.smsimport

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun FlowRowScope.EditSheetCategoryContent(
    kindState: MutableState<String>,
    colors: PaperColors,
    useNepali: Boolean,
    categoryState: MutableState<String>,
) {
    SmsCategories.forKind(kindState.value).forEach { c ->
        val label = if (useNepali) c.ne else c.en
        // A button shows as selected when its key equals categoryState, so writing a key on tap
        // recomposes the row with the matching button highlighted.
        val sel = categoryState.value == c.key
        SmallBtn(colors, label, sel, true) {
            categoryState.value = c.key
        }
    }
}
