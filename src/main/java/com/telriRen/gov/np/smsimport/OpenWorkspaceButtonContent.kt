package com.telriRen.gov.np.smsimport

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

/** Label of the "Open Workspace" button in the empty review state. */
@Composable fun RowScope.OpenWorkspaceButtonContent(colors: PaperColors) {
    // The label sets its own color, so the button's default content color does not apply to it.
    Text(nl("Open Workspace", "Workspace खोल्नुहोस्"), color = colors.green)
}
