/*
 * Builds the two dropdown entries of a comment's moderation menu. Each entry gets a remembered
 * click action that clears the open-menu id and then records the chosen comment in a state owned
 * by the caller.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telriRen.gov.np.core.jhalak.JhalakApi

/** Moderation menu entries for a comment: report it or block its author. */
@Composable
internal fun ColumnScope.CommentMenuItems(
    comment: JhalakApi.Comment,
    modMenu: MutableState<String?>,
    reportC: MutableState<JhalakApi.Comment?>,
    blockC: MutableState<JhalakApi.Comment?>,
) {
    // Keyed on comment only, so the same action object survives recomposition. If only the passed
    // state holders change, the action is not rebuilt.
    val reportAction =
        remember(comment) { CommentsSheetReportAction(comment, modMenu, reportC) }
    val reportTextContent: @Composable () -> Unit = reportMenuText
    val leadingIcon: @Composable () -> Unit = reportMenuIcon
    DropdownMenuItem(
        text = reportTextContent,
        onClick = reportAction,
        leadingIcon = leadingIcon,
    )
    val blockAction =
        remember(comment) { CommentsSheetBlockAction(comment, modMenu, blockC) }
    // Wrapped in a lambda because the label depends on this comment's author.
    val blockTextContent: @Composable () -> Unit =
        { BlockAuthorTextContent(comment) }
    val blockLeadingIcon: @Composable () -> Unit = blockMenuIcon
    DropdownMenuItem(
        text = blockTextContent,
        onClick = blockAction,
        leadingIcon = blockLeadingIcon,
    )
}
