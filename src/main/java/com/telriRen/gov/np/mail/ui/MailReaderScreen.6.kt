/*
 * Renders the reading pane for one mail message and the action row beneath it. MessageContent
 * stacks these parts from top to bottom: at most one security banner chosen from the message's
 * security flags, a remote-images banner while images are hidden, the body drawn by MailBodyView,
 * and a wrapping row of attachment chips. Showing images and trusting the sender are not handled
 * here; they go back to the caller through callbacks. ReplyRow places Reply, an optional Reply all
 * and Forward as buttons of equal weight.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward
import androidx.compose.material.icons.filled.GppBad
import androidx.compose.material.icons.filled.GppMaybe
import androidx.compose.material.icons.filled.HideImage
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material.icons.filled.ReplyAll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.mail.MailHtml
import com.telriRen.gov.np.mail.MailMessage
import com.telriRen.gov.np.mail.MailSecurity
import com.telriRen.gov.np.ui.theme.paper

/**
 * The message body: a warning banner if phishing was detected, a remote
 * images notice with the show/trust toggles, then the body rendered by
 * [MailBodyView] (links handed to [onLink]), then non-inline attachments.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MessageContent(
    message: MailMessage,
    imagesShown: Boolean,
    onLink: (String, String?) -> Unit,
    onShowImages: () -> Unit,
    onTrust: () -> Unit
) {
    val colors = paper()
    // Phishing banner first, always.
    when {
        // Danger is tested before caution, so a message flagged both ways shows only the phishing
        // banner. Its subtext is each reason's explanation, followed by the fixed safety advice.
        message.security.danger -> Banner(
            icon = Icons.Filled.GppBad,
            text = "This message may be a phishing attempt",
            color = colors.danger,
            bg = colors.dangerTint,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            subtext = (message.security.reasons.map { MailSecurity.explain(it) } +
                    "Don't reply with personal details and don't open links or attachments unless you're sure.")
                .joinToString(" ")
        )

        // When reasons is empty, joinToString gives a blank string, and ifBlank swaps in a
        // sentence that names the sender's address.
        message.security.caution -> Banner(
            icon = Icons.Filled.GppMaybe,
            text = "Unverified sender",
            color = colors.warning,
            bg = colors.warningTint,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            subtext = message.security.reasons.joinToString(" ") { MailSecurity.explain(it) }
                .ifBlank { "We couldn't confirm this message really came from ${message.from.email}." }
        )
    }
    val html = message.html
    // Either source alone raises the banner: a positive blocked count on the message, or remote
    // images found by scanning the HTML.
    val hasRemoteImages = message.remoteImagesBlocked > 0 || MailHtml.hasRemoteImages(html)
    if (hasRemoteImages && !imagesShown) {
        Banner(
            icon = Icons.Filled.HideImage,
            text = "Remote images blocked",
            color = colors.ink2,
            bg = colors.surface2,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            subtext = "Images from the internet can tell the sender when you read this.",
            trailing = {
                TextButton(onClick = onShowImages) { Text("Show images") }
                if (!message.security.danger) {
                    // This button is left out when the message is flagged as dangerous, so a
                    // suspected phishing sender can't be trusted from this banner.
                    TextButton(onClick = onTrust) { Text("Always show from this sender") }
                }
            }
        )
    }
    // Body: the HTML part, or the plain text converted to HTML.
    Box(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
        // If the message has no HTML, the plain text is converted instead. If the text is also
        // null, the preview is converted.
        val doc = html ?: MailHtml.textToHtml(message.text ?: message.preview)
        val dark = colors.dark
        val id = message.id
        // This list is handed to the body view. It includes any part that has a cid, even when
        // that part isn't flagged inline.
        val inlineParts = message.attachments.filter { it.inline || it.cid != null }
        // Keyed on onLink and html, so the same lambda is reused across recompositions until one
        // of them changes. A click passes the URL together with the value MailHtml.anchors maps it
        // to. That value is null for plain-text bodies or for URLs missing from the map.
        val onLinkClick = remember(onLink, html) {
            { url: String -> onLink(url, if (html != null) MailHtml.anchors(html)[url] else null) }
        }
        MailBodyView(doc, imagesShown, dark, id, inlineParts, onLinkClick)
    }
    // Attachments.
    val attachments = message.attachments.filter { !it.inline }
    // A non-inline part that has a cid passes both filters, so it appears in the body's parts and
    // also as a chip here.
    if (attachments.isNotEmpty()) {
        FlowRow(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            attachments.forEach {
                AttachmentChip(it, message.id)
            }
        }
    }
}

/** Reply / Reply all / Forward. Reply all is only offered when [showReplyAll] is set. */
@Composable
internal fun ReplyRow(
    showReplyAll: Boolean,
    onReply: () -> Unit,
    onReplyAll: () -> Unit,
    onForward: () -> Unit,
    sending: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Only Reply is given the sending flag. The other two buttons always pass false.
        ReplyButton(Icons.Filled.Reply, "Reply", Modifier.weight(1f), sending, onReply)
        if (showReplyAll) {
            // Each button gets weight 1f, so two or three buttons share the row's width evenly.
            ReplyButton(Icons.Filled.ReplyAll, "Reply all", Modifier.weight(1f), false, onReplyAll)
        }
        ReplyButton(Icons.Filled.Forward, "Forward", Modifier.weight(1f), false, onForward)
    }
}
