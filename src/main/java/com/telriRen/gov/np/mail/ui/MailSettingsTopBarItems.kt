package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.ui.components.GlobalItems
import com.telriRen.gov.np.ui.components.LocalRouter
import com.telriRen.gov.np.ui.theme.PaperColors

internal class MailSettingsTopBarItems(private val p: PaperColors) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Nothing to show without a router in composition.
        val router = LocalRouter.current ?: return
        // Keeps the global items but hides the menu and overflow form, and draws them in the
        // palette's ink colour.
        GlobalItems(rowScope, router, inkColor = p.ink, showMenu = false, showOverflowForm = false)
    }
}
