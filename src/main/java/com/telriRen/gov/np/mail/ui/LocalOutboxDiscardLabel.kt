/*
 * Shows "Discard" text coloured with the palette's ink2; as a RowScope extension, Content is
 * callable only inside a Row's content.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.ui.theme.PaperColors

private class LocalOutboxDiscardLabel(private val p: PaperColors) {
    @Composable
    fun RowScope.Content() {
        Text(
            "Discard",
            color = p.ink2,
        )
    }
}
