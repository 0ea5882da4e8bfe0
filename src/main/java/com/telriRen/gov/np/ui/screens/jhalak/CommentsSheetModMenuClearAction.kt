/*
 * Click handler that clears the open-menu id, so no comment's menu is open.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState

internal class CommentsSheetModMenuClearAction(
    private val modMenu: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        modMenu.value = null
    }
}
