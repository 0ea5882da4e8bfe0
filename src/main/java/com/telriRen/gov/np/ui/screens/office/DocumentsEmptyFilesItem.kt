/*
 * Lazy-list item that draws the Empty placeholder with a folder icon, a title and a hint naming
 * the file types that appear.
 */
package com.telriRen.gov.np.ui.screens.office

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen

private class DocumentsEmptyFilesItem(
    private val colors: com.telriRen.gov.np.ui.theme.PaperColors,
) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke() {
        // Arguments go in order: palette, icon, title, then body text.
        Empty(
            colors,
            Icons.Outlined.FolderOpen,
            "No document files",
            "Word, Excel, PowerPoint and PDF files in your Files, including ones shared with you, show up here.",
        )
    }

}
