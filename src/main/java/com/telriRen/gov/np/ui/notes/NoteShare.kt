/*
 * Reads a markdown note body by its `## ` sections to pull out transcript turns, bookmarks and
 * attendees, drafts meeting minutes from them, and splices the result back into the body. The
 * minutes dialog gives the caller a finished markdown block through onMinutes. It asks for a
 * remote draft only after the consent box is ticked and otherwise uses the local rule draft. The
 * share sheet builds a plain-text copy and a markdown copy once per title and body, then sends
 * every outside destination through one warning dialog keyed by ShareKind. File exports go through
 * a cache subfolder that prunes itself, and the PDF path cuts one StaticLayout of the markdown
 * into pages.
 */
package com.telriRen.gov.np.ui.notes

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Summarize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.telriRen.gov.np.browser.ShareToChat
import com.telriRen.gov.np.notes.Markdown
import com.telriRen.gov.np.notes.record.Minutes
import com.telriRen.gov.np.notes.record.RecordingsApi
import com.telriRen.gov.np.ui.theme.PaperColors
import kotlinx.coroutines.launch
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.io.FileOutputStream

// A transcript turn as the speaker labeller writes it: "**Who** 1:23  text" (who, clock, text).
private val TURN = Regex("""^\*\*(.+?)\*\*\s+(\d{1,2}(?::\d{2}){1,2})\s+(.*)$""")
// A line led by a time stamp, bracketed or not: "[1:23] text" or "1:23  text" (clock, text).
private val PLAIN = Regex("""^\[?(\d{1,2}(?::\d{2}){1,2})]?\s+(.*)$""")

/**
 * Converts a clock of two or three colon-separated fields to milliseconds. Three fields read as
 * h:m:s and two as m:s, so "1:23" gives 83 × 1000 = 83000 and "1:02:03" gives 3723000. A field
 * that fails to parse counts as 0; callers pass only text their regexes matched as digits.
 */
private fun clockMs(t: String): Long {
    val p = t.split(':').map { it.toLongOrNull() ?: 0 }
    val s = if (p.size == 3) p[0] * 3600 + p[1] * 60 + p[2] else p[0] * 60 + p[1]
    return s * 1000
}

/**
 * Returns the lines after the first line whose trimmed text equals heading exactly. It stops
 * before the next line starting with "## ", or at the end of the body. Blank lines are kept for
 * callers to filter. A missing heading gives an empty list, and a later duplicate heading is
 * ignored.
 */
private fun section(body: String, heading: String): List<String> {
    val lines = body.split('\n')
    val start = lines.indexOfFirst { it.trim() == heading }
    if (start < 0) return emptyList()
    val out = mutableListOf<String>()
    for (line in lines.drop(start + 1)) {
        // The check is on the raw line, so an indented "## " line does not end the section.
        if (line.startsWith("## ")) break
        out += line
    }
    return out
}

/** The note's transcript turns as (time in ms, speaker, text). */
fun transcriptTurns(body: String): List<Triple<Long, String, String>> {
    val out = mutableListOf<Triple<Long, String, String>>()
    for (line in section(body, "## Transcript")) {
        // Both patterns are tried on each trimmed line, and TURN wins when both match. Lines that
        // match neither, such as blank lines or prose, are dropped.
        val turn = TURN.find(line.trim())
        val plain = PLAIN.find(line.trim())
        when {
            turn != null -> {
                out += Triple(clockMs(turn.groupValues[2]), turn.groupValues[1], turn.groupValues[3])
            }
            // Unlabelled time-stamped lines get the fixed speaker "Speaker", so "[0:05] hello"
            // becomes (5000, "Speaker", "hello").
            plain != null -> {
                out += Triple(clockMs(plain.groupValues[1]), "Speaker", plain.groupValues[2])
            }
        }
    }
    return out
}

/** Flagged lines in the note's `## Bookmarks` section, without list markers. */
fun bookmarksOf(body: String): List<String> =
    section(body, "## Bookmarks")
        .map { it.trim().removePrefix("- ") }
        .map { PLAIN.find(it)?.groupValues?.get(2) ?: it }
        .map { it.trim() }
        .filter { it.isNotEmpty() }

/**
 * Each non-blank line of the `## Attendees` section, with a leading "- " removed and whitespace
 * trimmed, so "- Ana" gives "Ana". A line without the marker is kept as written.
 */
fun attendeesOf(body: String): List<String> =
    section(body, "## Attendees")
        .map { it.trim().removePrefix("- ").trim() }
        .filter { it.isNotEmpty() }

/** Offline rule-based minutes from the note's own turns and bookmarks. */
internal fun minutesRules(
    title: String,
    dateTime: String,
    turns: List<Triple<Long, String, String>>,
    body: String,
): String {
    // Bookmarks and attendees are parsed from the body at call time; only the turns come from the
    // caller, which lets the dialog reuse its remembered turns.
    val min = Minutes.ruleBased(
        title,
        dateTime,
        turns,
        bookmarksOf(body),
        attendeesOf(body),
    )
    return min.toMarkdown()
}

/** Insert (or replace) the section as a `## Minutes of meeting` block — editable text. */
fun withMinutes(body: String, md: String): String {
    // Works on lines when a minutes section already exists and on raw string offsets otherwise.
    // The three branches are replace, insert before the transcript, and append.
    val lines = body.split('\n').toMutableList()
    val heading = "## Minutes of meeting"
    val start = lines.indexOfFirst { it.trim() == heading }
    // The replaced span runs from the heading line through the line before the next "## " heading,
    // or to the end. The heading line itself is dropped, so md takes the whole span, and a later
    // call finds the block again only if md carried the heading. One blank line then separates the
    // block from what follows.
    if (start >= 0) {
        var end = start + 1
        while (end < lines.size && !lines[end].startsWith("## ")) end++
        val merged = lines.subList(0, start) +
            md.trimEnd().split('\n') +
            listOf("") + lines.subList(end, lines.size)
        return merged.joinToString("\n")
    }
    // indexOf matches the text anywhere, not only at a line start, so its first occurrence decides
    // the split. For example, "Intro\n## Transcript\n…" becomes "Intro\n" + md + "\n\n##
    // Transcript\n…".
    val transcriptAt = body.indexOf("## Transcript")
    return if (transcriptAt >= 0) {
        body.substring(0, transcriptAt) + md.trimEnd() + "\n\n" + body.substring(transcriptAt)
    } else {
        // With no transcript heading, the block is appended after one blank line. md is not
        // trimmed in this branch, so its trailing newlines stay.
        body.trimEnd() + "\n\n" + md
    }
}

/**
 * "Create minutes" confirmation. Rules draft immediately; a second button
 * drafts via AI — which sends the transcript off-device and therefore needs
 * explicit consent first. On AI failure the rules draft is kept.
 */
@Composable
fun MinutesDialog(
    colors: PaperColors,
    title: String,
    body: String,
    createdAt: Long,
    onDismiss: () -> Unit,
    onMinutes: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // consent gates only the AI button; busy disables both drafting buttons while the remote
    // request runs.
    var consent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    // Parsed once per body, so checkbox taps and busy changes don't reparse. An empty result
    // disables the AI button and shows the blank-minutes warning.
    val turns = remember(body) { transcriptTurns(body) }
    val dateTime = NotesFormat.dateTime(createdAt)

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Outlined.Summarize, null, tint = colors.green) },
        title = { Text("Create minutes") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Minutes are added to this note as editable text: attendees, topics, " +
                        "discussion, decisions, action items with owners and due dates, and " +
                        "next steps.",
                    color = colors.ink2,
                    fontSize = 14.sp,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable { consent = !consent },
                ) {
                    Checkbox(
                        checked = consent,
                        onCheckedChange = { consent = it },
                        colors = CheckboxDefaults.colors(checkedColor = colors.green),
                    )
                    Text(
                        "Use the AI drafter. The transcript goes to the DigiNepal AI service " +
                            "for this one request and isn't stored. Without this, simple rules " +
                            "draft the minutes.",
                        color = colors.ink,
                        fontSize = 13.sp,
                    )
                }
                if (turns.isEmpty()) {
                    Text(
                        "This note has no transcript yet, so the minutes will be mostly blank.",
                        color = colors.warning,
                        fontSize = 12.sp,
                    )
                }
                if (busy) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.green,
                    )
                }
            }
        },
        confirmButton = {
            Row {
                // Enabled only when nothing is running, the consent box is ticked and there is at
                // least one turn to send.
                TextButton(
                    enabled = !busy && consent && turns.isNotEmpty(),
                    onClick = {
                        busy = true
                        scope.launch {
                            val attendees = attendeesOf(body)
                            // runCatching wraps only the request, so an exception there, or a null
                            // reply, leaves ai null and the rule draft is used. Minutes.fromServer
                            // converts the reply outside that guard.
                            val ai = runCatching {
                                // The request date is formatted with Locale.ROOT as yyyy-MM-dd, so
                                // its digits and separators stay fixed whatever the device locale
                                // is. The drafters get the display form in dateTime.
                                RecordingsApi.minutes(turns, attendees, title,
                                    SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(createdAt)), consent)
                            }.getOrNull()?.let { Minutes.fromServer(it, title, dateTime, attendees).toMarkdown() }
                            onMinutes(ai ?: minutesRules(title, dateTime, turns, body))
                            // The result goes to onMinutes before busy is cleared and onDismiss is
                            // called.
                            busy = false
                            onDismiss()
                        }
                    },
                ) { Text("Draft with AI", color = colors.green) }
                // The local draft runs synchronously on the click and needs neither consent nor
                // turns. It is disabled only while a remote request is in flight.
                TextButton(
                    enabled = !busy,
                    onClick = {
                        onMinutes(minutesRules(title, dateTime, turns, body))
                        onDismiss()
                    },
                ) { Text("Draft from transcript") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        containerColor = colors.surface,
    )
}

/**
 * The note share sheet. Send-in-chat goes first. Text / PDF / Markdown / email
 * are "this leaves DigiNepal" paths: each pops a plain-language warning before
 * it acts.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoteShareSheet(
    colors: PaperColors,
    title: String,
    body: String,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the outside destination that awaits confirmation. null hides the warning dialog, and a
    // row that sets it opens the dialog over the sheet.
    val warn = remember { mutableStateOf<ShareKind?>(null) }
    // The recipient text and the attachment choice live as long as the sheet, so reopening the
    // warning keeps what was typed.
    val emailTo = remember { mutableStateOf("") }
    val attachPdf = remember { mutableStateOf(true) }
    // The plain copy is the title, if not blank, then the body stripped of markdown by
    // Markdown.plain, joined by a blank line. The chat, text and both email paths use it.
    val plain = remember(title, body) {
        listOfNotNull(title.ifBlank { null }, Markdown.plain(body)).joinToString("\n\n")
    }
    // The markdown copy is the title as a level-one heading before the raw body. It feeds both the
    // .md file and the PDF.
    val md = remember(title, body) {
        (if (title.isNotBlank()) "# $title\n\n" else "") + body
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.surface) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text(
                "Share",
                color = colors.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(8.dp),
            )
            // The chat path skips the warning and closes the sheet as soon as the plain text is
            // handed over.
            ShareRow(colors, Icons.AutoMirrored.Outlined.Send, "Send in DigiNepal chat",
                "Pick a contact; you confirm before it's sent") {
                ShareToChat.offer(plain)
                onDismiss()
            }
            HorizontalDivider(
                color = colors.border,
                modifier = Modifier.padding(vertical = 4.dp),
            )
            Text(
                "Leaves DigiNepal",
                color = colors.ink3,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 8.dp, top = 6.dp),
            )
            // Each outside row only records its kind; nothing leaves the device until the
            // warning's confirm button is pressed.
            ShareRow(colors, Icons.Outlined.Notes, "Text", "Any app on your phone") {
                warn.value = ShareKind.Text
            }
            ShareRow(colors, Icons.Outlined.Description, "Markdown file (.md)", null) {
                warn.value = ShareKind.Markdown
            }
            ShareRow(colors, Icons.Outlined.PictureAsPdf, "PDF", null) {
                warn.value = ShareKind.Pdf
            }
            ShareRow(colors, Icons.Outlined.Email, "Email app", null) {
                warn.value = ShareKind.Email
            }
            ShareRow(colors, Icons.Outlined.MarkEmailRead, "Email from DigiNepal",
                "Sent by the DigiNepal mail server") {
                warn.value = ShareKind.DigiEmail
            }
        }
    }

    // The dialog is shown whenever a kind is pending, apart from the sheet, so cancelling it
    // leaves the sheet open.
    warn.value?.let { kind ->
        AlertDialog(
            onDismissRequest = { warn.value = null },
            icon = { Icon(Icons.Outlined.LockOpen, null, tint = colors.warning) },
            title = { Text("This leaves DigiNepal") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both email kinds get the unencrypted-mail wording; every other kind gets the
                    // generic wording.
                    val detail = when (kind) {
                        ShareKind.Email, ShareKind.DigiEmail ->
                            "An emailed copy is not end-to-end encrypted. It passes through " +
                                "email servers in readable form."
                        else ->
                            "Once it leaves DigiNepal, whoever receives it (and the apps in " +
                                "between) can read and keep it."
                    }
                    Text(detail, color = colors.ink2, fontSize = 14.sp)
                    // Only the server-sent email asks for a recipient and the attachment choice.
                    // The email-app intent below carries no address.
                    if (kind == ShareKind.DigiEmail) {
                        OutlinedTextField(
                            value = emailTo.value,
                            onValueChange = { emailTo.value = it },
                            label = { Text("Recipient") },
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.clickable { attachPdf.value = !attachPdf.value },
                        ) {
                            Checkbox(
                                checked = attachPdf.value,
                                onCheckedChange = { attachPdf.value = it },
                                colors = CheckboxDefaults.colors(checkedColor = colors.green),
                            )
                            Text("Attach as PDF", color = colors.ink, fontSize = 14.sp)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    warn.value = null
                    when (kind) {
                        // The dialog is closed before the when runs. The Text, Markdown, PDF and
                        // email-app branches then also close the sheet. Text is wrapped in a
                        // chooser, so the user picks the receiving app each time.
                        ShareKind.Text -> {
                            ctx.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_SUBJECT, title)
                                        putExtra(Intent.EXTRA_TEXT, plain)
                                    },
                                    "Share note",
                                ),
                            )
                            onDismiss()
                        }
                        ShareKind.Markdown -> {
                            // The file name comes from safeName, so two shares with the same
                            // cleaned title within the prune window reuse and overwrite one file.
                            val f = writeShareFile(ctx, safeName(title) + ".md", md.toByteArray())
                            shareFile(ctx, f, "text/markdown")
                            onDismiss()
                        }
                        ShareKind.Pdf -> {
                            // writePdf lays out the markdown source as it stands, so headings and
                            // list markers appear literally on the page.
                            val f = writePdf(ctx, title, md)
                            shareFile(ctx, f, "application/pdf")
                            onDismiss()
                        }
                        ShareKind.Email -> {
                            ctx.startActivity(
                                Intent(Intent.ACTION_SEND).apply {
                                    // message/rfc822 narrows the receivers to mail-capable apps,
                                    // and no chooser is forced, so the system may open a default
                                    // mail app directly.
                                    type = "message/rfc822"
                                    putExtra(Intent.EXTRA_SUBJECT, title)
                                    putExtra(Intent.EXTRA_TEXT, plain)
                                },
                            )
                            onDismiss()
                        }
                        ShareKind.DigiEmail -> {
                            // The send runs in the sheet's scope, and the PDF bytes are built only
                            // when the box is ticked. A blank title falls back to the subject
                            // "Note", while the attachment name from safeName becomes "note.pdf".
                            scope.launch {
                                val err = RecordingsApi.shareEmail(
                                    listOf(emailTo.value.trim()), title.ifBlank { "Note" },
                                    plain,
                                    if (attachPdf.value) writePdfBytes(ctx, title, md) else null,
                                    "${safeName(title)}.pdf",
                                )
                                // A non-null result is treated as an error message and shown as it
                                // is. Only a null result closes the sheet, so after an error the
                                // sheet stays open for another try.
                                Toast.makeText(ctx, err ?: "Email sent", Toast.LENGTH_LONG).show()
                                if (err == null) onDismiss()
                            }
                        }
                    }
                }) { Text("Share anyway", color = colors.green) }
            },
            dismissButton = { TextButton(onClick = { warn.value = null }) { Text("Cancel") } },
            containerColor = colors.surface,
        )
    }
}

/**
 * A full-width tappable row with an icon, a title and an optional second line. The padding is
 * applied after clickable, so the whole padded area takes taps.
 */
@Composable
private fun ShareRow(
    colors: PaperColors,
    icon: ImageVector,
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 12.dp),
    ) {
        Icon(icon, null, tint = colors.green, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, color = colors.ink, fontSize = 15.sp)
            if (subtitle != null) Text(subtitle, color = colors.ink3, fontSize = 12.sp)
        }
    }
}

/**
 * Removes \ / : * ? " < > | and control characters, trims the result and keeps at most 60
 * characters. A blank result becomes "note". For example, "Q3: plan/budget" gives "Q3 planbudget".
 */
internal fun safeName(title: String): String {
    val cleaned = title.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "").trim().take(60)
    return cleaned.ifBlank { "note" }
}

/**
 * The `share/` directory under the cache, pruned of files older than ten
 * minutes on each use.
 */
private fun shareDir(ctx: Context): File {
    // mkdirs has no effect when the folder already exists. If listFiles returns null, pruning is
    // skipped. Pruning runs before the caller writes, so this call never removes the file about to
    // be written.
    val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
    // Prune files left behind by earlier exports.
    dir.listFiles()?.forEach { f ->
        if (System.currentTimeMillis() - f.lastModified() > 10 * 60 * 1000L) f.delete()
    }
    return dir
}

/**
 * Write share bytes to a transient file under the app cache for a FileProvider
 * hand-off. These persist in `cacheDir/share/` until they age out via
 * [shareDir]'s prune.
 */
internal fun writeShareFile(ctx: Context, name: String, bytes: ByteArray): File {
    // writeBytes replaces any file of the same name and refreshes its lastModified, which restarts
    // its ten-minute age.
    val f = File(shareDir(ctx), name)
    f.writeBytes(bytes)
    return f
}

/** Hand a cache file to the system share sheet via FileProvider. */
internal fun shareFile(ctx: Context, f: File, mime: String) {
    // The authority is the package name plus ".fileprovider". getUriForFile throws
    // IllegalArgumentException when the file lies outside the paths configured for that authority.
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f)
    ctx.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without the read grant, the receiving app could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            "Share note",
        ),
    )
}

/**
 * Render the note as an A4 PDF via Android's PdfDocument, one text layout
 * paginated across pages.
 */
internal fun writePdf(ctx: Context, title: String, text: String): File {
    val doc = PdfDocument()
    // A page of 595 × 842 points is A4. With 48-point margins, the text column is 595 − 96 = 499
    // points wide.
    val pageW = 595
    val pageH = 842
    val margin = 48
    // The layout and the page footer share tp, which is why the footer changes its size and then
    // restores it.
    val tp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 11f
        color = android.graphics.Color.rgb(26, 26, 26)
    }
    val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 18f
        isFakeBoldText = true
        color = android.graphics.Color.rgb(14, 95, 61)
    }
    val width = pageW - margin * 2
    // The whole text is laid out once at the column width, and each page is then a window onto
    // this single layout.
    val layout = StaticLayout
        .Builder.obtain(text, 0, text.length, tp, width)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setLineSpacing(2f, 1.1f)
        .build()

    var pageNum = 1
    var line = 0
    // The pageNum == 1 test guarantees at least one page. For an empty layout, the break at the
    // end stops after that page.
    while (line < layout.lineCount || pageNum == 1) {
        val page = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create())
        val canvas = page.canvas
        var y = margin.toFloat()
        // Only the first page carries the title, cut to 80 characters and drawn unwrapped at
        // baseline y + 18. The body then starts at 48 + 36 = 84.
        if (pageNum == 1 && title.isNotBlank()) {
            canvas.drawText(title.take(80), margin.toFloat(), y + 18f, titlePaint)
            y += 36f
        }
        // The height left for body lines is 842 − 48 − 84 = 710 on a titled first page and 746 on
        // any page without the title.
        val bottom = pageH - margin - y
        // How much of the layout fits on this page.
        var fitLines = line
        // Lines are measured from the top of this page's first line, so a line fits when its
        // bottom lies within that height.
        while (fitLines < layout.lineCount &&
            (layout.getLineBottom(fitLines) - layout.getLineTop(line)) <= bottom) {
            fitLines++
        }
        // If not even one line fits, one is taken anyway, so line always advances and the loop
        // ends.
        if (fitLines == line && line < layout.lineCount) fitLines++
        canvas.save()
        // Shifting by −getLineTop(line) puts this page's first line at y. The clip below hides
        // lines drawn above and below this page's slice.
        canvas.translate(margin.toFloat(), y - layout.getLineTop(line))
        // fitLines is 0 only when no line was taken, and then the clip has zero height.
        val clipBottom = if (fitLines > 0) layout.getLineBottom(fitLines - 1) else layout.getLineTop(line)
        canvas.clipRect(0f, layout.getLineTop(line).toFloat(),
            width.toFloat(), clipBottom.toFloat())
        layout.draw(canvas)
        canvas.restore()
        // Page number in the foot.
        tp.textSize = 8f
        // The footer sits 24 points above the page bottom (y = 818) and starts at x = 595 − 48 −
        // 40 = 507.
        canvas.drawText("Page $pageNum", pageW - margin - 40f, pageH - 24f, tp)
        // Restoring the size matters because the layout draws with tp on later pages; left at 8,
        // text would render smaller than it was measured.
        tp.textSize = 11f
        doc.finishPage(page)
        // The next page starts at the first line that did not fit.
        line = fitLines
        pageNum++
        if (layout.lineCount == 0) break
    }

    // The name comes from safeName, so a later export of a note with the same cleaned title
    // replaces this file.
    val f = File(shareDir(ctx), safeName(title) + ".pdf")
    FileOutputStream(f).use { doc.writeTo(it) }
    // The document is closed only after writeTo has written it out through the stream.
    doc.close()
    return f
}
