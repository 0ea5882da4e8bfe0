/*
 * Click handler that opens a comment's menu by storing that comment's id in the shared open-menu
 * state.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi

internal class CommentsSheetModMenuCommentIdAction(
    private val comment: JhalakApi.Comment,
    private val modMenu: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        modMenu.value = comment.id
    }
}
