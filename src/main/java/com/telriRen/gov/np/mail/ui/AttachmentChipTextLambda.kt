package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.ui.theme.PaperColors

// The label inside the confirm-dialog actions, drawn in the danger colour.
internal class AttachmentChipTextLambda(
    private val what: String,
    private val p: PaperColors,
) {
    /**
     * scope only lets the call site pass its RowScope receiver; nothing reads it.
     */
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: RowScope) {
        // Any value of what other than "open" shows the save label.
        Text(if (what == "open") "Open anyway" else "Save anyway", color = p.danger)
    }
}
