/*
 * Click handler for the report entry: it clears the open-menu id and stores the comment as the
 * report target.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.jhalak.JhalakApi

internal class CommentsSheetReportAction(
    private val comment: JhalakApi.Comment,
    private val modMenu: MutableState<String?>,
    private val reportC: MutableState<JhalakApi.Comment?>,
) : Function0<Unit> {
    override fun invoke() {
        modMenu.value = null
        reportC.value = comment
    }
}
