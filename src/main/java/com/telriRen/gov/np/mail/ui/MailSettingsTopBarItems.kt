package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.ui.components.GlobalItems
import com.telriRen.gov.np.ui.components.LocalRouter
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun RowScope.MailSettingsTopBarItems(p: PaperColors) {
    // Nothing to show without a router in composition.
    val router = LocalRouter.current ?: return
    // Keeps the global items but hides the menu and overflow form (compact), and draws them in
    // the palette's ink colour.
    GlobalItems(router, p.ink, false, true)
}
