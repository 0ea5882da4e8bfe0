/*
 * Click handler for the block entry: it clears the open-menu id and stores the comment as the
 * block target.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi

internal class CommentsSheetBlockAction(
    private val comment: JhalakApi.Comment,
    private val modMenu: MutableState<String?>,
    private val blockC: MutableState<JhalakApi.Comment?>,
) : Function0<Unit> {
    override fun invoke() {
        modMenu.value = null
        blockC.value = comment
    }
}
