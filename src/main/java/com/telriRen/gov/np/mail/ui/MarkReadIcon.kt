/*
 * Picks the icon and the content description together from anyUnread: the read glyph with "Mark
 * read" while it is true, and the unread glyph with "Mark unread" when it is false, so the image
 * and the spoken label always match.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private class MarkReadIcon(private val anyUnread: Boolean) {
    @Composable
    fun Content() {
        Icon(
            if (anyUnread) {
                Icons.Filled.MarkEmailRead
            } else {
                Icons.Filled.MarkEmailUnread
            },
            contentDescription = if (anyUnread) "Mark read" else "Mark unread",
        )
    }
}
