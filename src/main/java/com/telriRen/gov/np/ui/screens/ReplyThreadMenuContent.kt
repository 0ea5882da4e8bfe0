/*
 * Fills a reply's dropdown with moderation items when a controller is present; otherwise it adds
 * nothing. The items get a "reply" report target carrying the reply's author details and a parent
 * id.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.ui.chat.ModerationController
import com.telriRen.gov.np.ui.chat.ModerationMenuItems
import com.telriRen.gov.np.ui.chat.ReportTarget

// Content of a reply's overflow dropdown menu.
internal class ReplyThreadMenuContent(
    private val mod: ModerationController?,
    private val r: Api.StatusReply,
    private val postId: String,
    private val meId: String?,
    private val rMenu: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        // For the parent id, an empty postId such as "" falls back to r.post_id, while "p1" is
        // used as given. Closing writes false to rMenu.
        mod?.let {
            ModerationMenuItems(
                mc = it,
                target = ReportTarget(
                    kind = "reply", id = r.id,
                    authorId = r.author,
                    authorHandle = r.author_handle,
                    authorName = r.author_name,
                    // Falls back to the reply's own post id when no post id was given.
                    parentId = postId.takeIf { it.isNotEmpty() } ?: r.post_id,
                ),
                isOwnContent = r.author == meId,
                onClose = { rMenu.value = false },
            )
        }
    }
}
