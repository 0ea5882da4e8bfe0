/*
 * Renders one message as a compact, tappable row. The row shows an avatar, then a sender line with
 * optional warning and attachment icons and a relative timestamp, then a two-line preview. The
 * whole row is a single click target that hands control back to the caller through onClick. It
 * keeps no state of its own and takes its colours from the paper palette.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.GppMaybe
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.mail.MailMessage
import com.telriRen.gov.np.ui.theme.paper

/**
 * Compares ownEmail with the sender address ignoring case, so the user's own messages are labelled
 * "me" instead of the display name.
 */
@Composable
internal fun CollapsedRow(m: MailMessage, ownEmail: String, onClick: () -> Unit) {
    val p = paper()
    // The end padding comes before clip and clickable, so the rounded press area stops 8dp short
    // of the edge. The later padding only spaces the content inside that area.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(end = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable { onClick() }
            .padding(start = 4.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MailAvatar(m.from, 32.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With weight(1f), a long name shrinks and ends in an ellipsis instead of pushing
                // the icons and time off the row. Unread messages use bold, read ones semibold.
                Text(
                    text = if (m.from.email.equals(ownEmail, true)) "me" else m.from.display,
                    color = p.ink, fontSize = 14.sp,
                    fontWeight = if (m.unread) FontWeight.Bold else FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // If both flags are set, danger wins the tint.
                if (m.security.danger || m.security.caution) {
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        Icons.Filled.GppMaybe, "Unverified sender",
                        Modifier.size(14.dp),
                        tint = if (m.security.danger) p.danger else p.warning,
                    )
                }
                // Only attachments not marked inline count, so a message whose attachments are all
                // inline shows no clip icon.
                if (m.attachments.any { !it.inline }) {
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.Filled.AttachFile, "Has attachments", Modifier.size(14.dp), tint = p.ink3)
                }
                // This spacer and the name share the leftover width equally, which keeps the
                // timestamp at the row's end.
                Spacer(Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                Text(relTime(m.dateMs), color = p.ink3, fontSize = 12.sp)
            }
            // The preview text is cut to two lines with an ellipsis.
            Text(
                text = snippetOf(m),
                color = p.ink3, fontSize = 13.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
