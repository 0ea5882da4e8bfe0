package com.telriRen.gov.np.ui.screens.jhalak

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.Connections

/** Shared Jhalak bits the screens call: section titles, empty notes, copy texts, clipboard, icons and follow. */

/** A small serif heading above a section of a Jhalak list. */
@Composable
internal fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, color = Jx.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = Jx.serif,
        modifier = modifier.padding(horizontal = 16.dp, vertical = 10.dp))
}

/** A centred note for an empty list: a title and an optional line under it. */
@Composable
internal fun EmptyNote(title: String, body: String? = null) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp)) {
        Text(title, color = Jx.ink2, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        if (body != null) Text(body, color = Jx.ink3, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

/** Fixed texts of the Watch screen's actions. */
internal object Strings {
    const val btnReport = "Report"
    const val blockSignInRequired = "Sign in to block accounts."
    const val btnCopyLink = "Copy link"
    const val copyLinkCopiedToast = "Link copied"
}

/** Clipboard access. */
internal object Clip {
    /** Puts [text] on the clipboard as plain text. */
    fun copy(ctx: Context, text: String) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        cm.setPrimaryClip(ClipData.newPlainText("link", text))
    }
}

internal fun BackIcon(): ImageVector = Icons.AutoMirrored.Filled.ArrowBack
internal fun CommentIcon(): ImageVector = Icons.Outlined.ChatBubbleOutline
internal fun FlagIcon(): ImageVector = Icons.Outlined.Flag
internal fun BlockIcon(): ImageVector = Icons.Outlined.Block
internal fun CopyLinkIcon(): ImageVector = Icons.Outlined.Link

/** Follows [userId] when [plain] (neither following nor requested), else unfollows or withdraws the request. */
internal suspend fun followUser(userId: String, plain: Boolean) {
    if (plain) Connections.follow(userId) else Connections.unfollow(userId)
}
