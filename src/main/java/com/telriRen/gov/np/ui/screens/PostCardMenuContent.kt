package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.ui.chat.ModerationController
import com.telriRen.gov.np.ui.chat.ModerationMenuItems
import com.telriRen.gov.np.ui.chat.ReportTarget

// Content of a status post's overflow dropdown menu.
internal class PostCardMenuContent(
    private val onWhy: (() -> Unit)?,
    private val mod: ModerationController?,
    private val post: Api.StatusPost,
    private val handle: String,
    private val meId: String?,
    private val menu: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        // Shown only when a callback was given. The menu is closed before the callback runs, so
        // the callback sees the menu already dismissed.
        if (onWhy != null) {
            DropdownMenuItem(
                text = { Text(l10n("Why am I seeing this?")) },
                onClick = {
                    menu.value = false
                    onWhy()
                },
                leadingIcon = { Icon(Icons.Outlined.Info, contentDescription = null) },
            )
        }
        // Moderation items appear only when a controller is present. They describe the post as a
        // "post" report target, and content counts as the viewer's own when the post's author
        // equals meId.
        mod?.let {
            ModerationMenuItems(
                mc = it,
                target = ReportTarget(
                    kind = "post", id = post.id,
                    authorId = post.author, authorHandle = handle,
                    authorName = post.author_name,
                ),
                isOwnContent = post.author == meId,
                onClose = { menu.value = false },
            )
        }
    }
}
