/*
 * Renders the header of one mail message, and on demand a card below it with full addresses and
 * the formatted date. MessageHeader keeps two local toggles: one for the details card and one for
 * the overflow menu. Tapping the recipients line flips the details toggle. The ⋮ button opens the
 * menu, and each menu choice closes it before calling the caller's reply-all or forward callback.
 * DetailsCard reads the same message and is drawn only while details are shown.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.ReplyAll
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.GppMaybe
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.mail.MailAddr
import com.telriRen.gov.np.mail.MailMessage
import com.telriRen.gov.np.ui.theme.paper

/** Message header: avatar, sender line, time/label line and a recipients line that toggles the details card. */
@Composable
internal fun MessageHeader(
    message: MailMessage,
    myEmail: String?,
    label: String?,
    avatarSize: Dp,
    onClick: (() -> Unit)?,
    onReplyAll: () -> Unit,
    onForward: () -> Unit,
) {
    val c = paper()
    // Both toggles start false and are held by remember across recompositions. They reset if the
    // header leaves the composition.
    var showDetails by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // The whole row responds to taps only when onClick is non-null. Otherwise an empty Modifier is
    // chained and no click handling is added. The end padding of 0 lets the menu button sit at the
    // row's edge.
    Row(modifier = Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(start = 12.dp, top = 10.dp, end = 0.dp, bottom = 4.dp),
        verticalAlignment = Alignment.Top) {
        MailAvatar(message.from, size = avatarSize)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message.from.display, color = c.ink, fontSize = 15.sp,
                    fontWeight = if (message.unread) FontWeight.Bold else FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
                // The shield icon appears if either flag is set. When danger and caution are both
                // true, danger wins the tint, so the icon uses c.danger.
                if (message.security.danger || message.security.caution) {
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.Filled.GppMaybe, "Unverified sender", Modifier.size(16.dp),
                        tint = if (message.security.danger) c.danger else c.warning)
                }
                if (message.isDraft) Text("  Draft", color = c.danger, fontSize = 12.sp)
            }
            // Time in small grey, with the label appended after a middle dot.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(relTime(message.dateMs), color = c.ink3, fontSize = 12.sp)
                if (label != null) Text("  ·  $label", color = c.ink3, fontSize = 12.sp)
            }
            // To and Cc are merged in that order. Any address equal to myEmail, ignoring case, is
            // shown as "me". For example, to=[Ann] and cc=[ME@x] with myEmail "me@x" gives "Ann,
            // me". When myEmail is null, no address matches.
            val recipients = (message.to + message.cc).joinToString(", ") { if (it.email.equals(myEmail, true)) "me" else it.display }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { showDetails = !showDetails }) {
                // When both lists are empty the joined string is blank, so the line reads "to
                // undisclosed recipients".
                Text("to ${recipients.ifBlank { "undisclosed recipients" }}", color = c.ink3, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Icon(if (showDetails) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, "Details",
                    Modifier.size(18.dp), tint = c.ink3)
            }
        }
        // Overflow (⋮) menu at the end of the header row.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { menuOpen = true }) {
                Icon(Icons.Filled.MoreVert, "Message options", tint = c.ink2)
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // menuOpen is cleared before the callback runs, so the menu is closed whatever the
                // callback then does.
                DropdownMenuItem(text = { Text("Reply all") }, onClick = { menuOpen = false; onReplyAll() },
                    leadingIcon = { Icon(Icons.AutoMirrored.Filled.ReplyAll, null) })
                DropdownMenuItem(text = { Text("Forward") }, onClick = { menuOpen = false; onForward() },
                    leadingIcon = { Icon(Icons.AutoMirrored.Filled.Forward, null) })
            }
        }
    }
    // The card is emitted after the Row as a sibling, so where it lands depends on the layout that
    // calls MessageHeader.
    if (showDetails) DetailsCard(message)
}

/**
 * Shows every address as "display <email>". The From line is always present, while To and Cc lines
 * appear only when their lists are non-empty.
 */
@Composable
private fun DetailsCard(message: MailMessage) {
    val c = paper()
    // The first start padding sits outside the rounded background. The trailing 12.dp padding
    // insets the text inside it.
    Column(Modifier.padding(start = 12.dp).fillMaxWidth().background(c.paper2, androidx.compose.foundation.shape.RoundedCornerShape(10.dp)).padding(12.dp)) {
        fun addrs(l: List<MailAddr>) = l.joinToString(", ") { "${it.display} <${it.email}>" }
        Text("From: ${addrs(listOf(message.from))}", color = c.ink2, fontSize = 12.sp)
        if (message.to.isNotEmpty()) Text("To: ${addrs(message.to)}", color = c.ink2, fontSize = 12.sp)
        if (message.cc.isNotEmpty()) Text("Cc: ${addrs(message.cc)}", color = c.ink2, fontSize = 12.sp)
        // dateMs is formatted as epoch milliseconds. The quoted 'at' is literal text, h gives a
        // 12-hour hour and a adds the AM/PM marker.
        Text(android.text.format.DateFormat.format("EEE, MMM d, yyyy 'at' h:mm a", message.dateMs).toString(),
            color = c.ink3, fontSize = 12.sp)
    }
}
