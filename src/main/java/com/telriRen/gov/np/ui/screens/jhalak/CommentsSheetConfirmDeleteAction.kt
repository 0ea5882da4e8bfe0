/*
 * Click handler that stores its comment as the one awaiting delete confirmation, leaving the
 * moderation menu state untouched.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi

internal class CommentsSheetConfirmDeleteAction(
    private val comment: JhalakApi.Comment,
    private val confirmDelete: MutableState<JhalakApi.Comment?>,
) : Function0<Unit> {
    override fun invoke() {
        confirmDelete.value = comment
    }
}
