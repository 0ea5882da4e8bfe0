/*
 * Composable that draws the outlined upload icon tinted with the palette's ink color.
 */
package com.telriRen.gov.np.ui.screens.office

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material3.Icon

private class DocumentsUploadIcon(
    private val colors: com.telriRen.gov.np.ui.theme.PaperColors,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        // Upload is the content description that accessibility services read aloud.
        Icon(Icons.Outlined.FileUpload, "Upload", tint = colors.ink)
    }

}
