/*
 * Lazy-list item that draws the Empty placeholder with a document icon, a title and a hint
 * pointing to New or upload.
 */
package com.telriRen.gov.np.ui.screens.office

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description

private class DocumentsEmptyDocsItem(
    private val colors: com.telriRen.gov.np.ui.theme.PaperColors,
) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke() {
        Empty(
            colors,
            Icons.Outlined.Description,
            "No documents yet",
            "Create a document, spreadsheet or presentation with New, or upload one from your phone.",
        )
    }

}
