/*
 * Builds parts of a Compose mail reading view: a rounded reply action in a filled or outlined
 * style, a bordered card of a message's sender, recipients, date and sender-check results, and
 * plain helpers that turn an attachment into an icon and a warning code into a sentence. The card
 * calls detailsCardLine once per header, passing colors read from paper() each time.
 * attachmentIcon and warningText are not composables and keep no state.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.mail.MailAttachment
import com.telriRen.gov.np.mail.MailMessage
import com.telriRen.gov.np.ui.theme.PaperColors
import com.telriRen.gov.np.ui.theme.paper

// This part of the screen file holds the reply button, the message details card
// with its labelled rows, the attachment icon choice and the warning texts.

@Composable
internal fun ReplyButton(icon: ImageVector, label: String, modifier: Modifier,
    primary: Boolean, onClick: () -> Unit) {
    // The primary variant uses the green container and onGreen content colors; the outlined
    // variant instead sets a 1dp border and explicit ink tints on its icon and label. Both
    // variants use the same 20dp shape and 8dp padding.
    if (primary) {
        Button(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.buttonColors(containerColor = paper().green,
                contentColor = paper().onGreen),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)) {
            // The icon gets a null content description, so the label text alone names the action,
            // and maxLines = 1 keeps that label on a single line.
            Icon(icon, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(label, maxLines = 1)
        }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(20.dp),
            border = BorderStroke(1.dp, paper().border),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)) {
            Icon(icon, null, Modifier.size(18.dp), tint = paper().ink2)
            Spacer(Modifier.width(6.dp)); Text(label, color = paper().ink, maxLines = 1)
        }
    }
}

@Composable
private fun DetailsCard(message: MailMessage) {
    // Modifier order matters here: the outer padding comes before clip and border, so that spacing
    // lies outside the rounded outline, while the final padding(12.dp) comes after the border and
    // separates the outline from the rows.
    Column(
        Modifier.padding(horizontal = 16.dp, vertical = 4.dp).fillMaxWidth()
            .clip(RoundedCornerShape(10.dp)).border(1.dp, paper().border,
                RoundedCornerShape(10.dp)).padding(12.dp)
    ) {
        detailsCardLine(paper(), "From", message.from.formatted())
        // Each address list is joined with ", ", so an empty list gives "" and its row is hidden.
        detailsCardLine(
            paper(), "Reply-to",
            message.replyTo.joinToString(", ") { it.formatted() })
        detailsCardLine(
            paper(), "To", message.to.joinToString(", ") { it.formatted() })
        detailsCardLine(
            paper(), "Cc", message.cc.joinToString(", ") { it.formatted() })
        detailsCardLine(
            paper(), "Bcc", message.bcc.joinToString(", ") { it.formatted() })
        detailsCardLine(paper(), "Date", fullTime(message.dateMs))
        // listOfNotNull drops any check that has no result; for example spf = "pass", dkim = null
        // and dmarc = "fail" gives "SPF pass · DMARC fail".
        val verified = listOfNotNull(
            message.security.spf?.let { "SPF $it" },
            message.security.dkim?.let { "DKIM $it" },
            message.security.dmarc?.let { "DMARC $it" }
        ).joinToString(" · ")
        detailsCardLine(
            paper(), "Security",
            verified.ifBlank {
                if (message.security.unverifiedSender) "Not verified" else ""
            })
    }
}

// Blank values are skipped so empty header fields leave no row.
@Composable
private fun detailsCardLine(colors: PaperColors, label: String, value: String) {
    if (value.isBlank()) return
    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        // A fixed 64dp label column lines up the values across rows, and Top alignment keeps each
        // label beside the first line of a value that wraps.
        Text(label, Modifier.width(64.dp), color = colors.ink3, fontSize = 12.sp)
        Text(value, color = colors.ink, fontSize = 12.sp)
    }
}

/**
 * The first matching branch wins, so any attachment with a warning shows the warning icon whatever
 * its type. PDFs and CSVs also match on a case-insensitive name suffix, so "Report.PDF" sent as
 * application/octet-stream still gets the PDF icon.
 */
internal fun attachmentIcon(a: MailAttachment): ImageVector = when {
    a.warning != null -> Icons.Filled.Warning
    a.type.startsWith("image/") -> Icons.Filled.Image
    a.type == "application/pdf" || a.name.endsWith(".pdf", true) -> Icons.Filled.PictureAsPdf
    a.type.startsWith("audio/") -> Icons.Filled.AudioFile
    a.type.startsWith("video/") -> Icons.Filled.VideoFile
    // These are substring tests, so a type such as "application/x-zip-compressed" matches both of
    // them.
    a.type.contains("zip") || a.type.contains("compressed") -> Icons.Filled.FolderZip
    a.type.contains("sheet") || a.type.contains("csv") || a.name.endsWith(".csv", true) ->
        Icons.Filled.TableChart
    else -> Icons.Filled.Description
}

/**
 * Codes are matched exactly and are case-sensitive; any other code, including a differently cased
 * one, falls through to the generic sentence.
 */
internal fun warningText(w: String): String = when (w) {
    "script" -> "This is a script that can run code."
    "archive" -> "This is a compressed archive. It may hide harmful files."
    "macro_document" -> "This document contains macros, which can run code when opened."
    "double_extension" -> "The file name hides its real type (for example invoice.pdf.exe)."
    "executable" -> "This is a program. Programs from email can take over your phone or computer."
    else -> "This file may be unsafe."
}
