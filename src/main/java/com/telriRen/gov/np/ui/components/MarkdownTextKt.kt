/*
 * Renders a markdown string as Compose UI. MarkdownText calls MarkdownParser.parse once per
 * distinct raw string, then lays each block out in a spaced column, picking font size and weight
 * by block kind. Heading, paragraph and list item text go through formatInline, which walks the
 * string left to right and styles backtick, double-asterisk and single asterisk or underscore
 * spans. It recurses into bold and italic content, so nested styles combine. Code blocks skip
 * inline formatting and show their text verbatim in monospace.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders a [MarkdownParser] document in the given text [color].
 *
 * Block headings/paragraphs/lists/code plus inline code, bold, and
 * italic. The parse output is remembered per [raw] string. Body copy uses
 * a 13.5.sp base.
 */
@Composable
fun MarkdownText(raw: String, color: Color, modifier: Modifier = Modifier) {
    // Keyed on raw alone, so a recomposition that only changes color or modifier reuses the parsed
    // blocks instead of parsing again.
    val blocks = remember(raw) { MarkdownParser.parse(raw) }
    val body = 13.5.sp
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (block in blocks) {
            when (block) {
                is MarkdownBlock.Heading -> {
                    // Level 1 gives 17.5.sp and level 2 gives 15.5.sp; every other level value
                    // falls to 14.5.sp.
                    val size = when (block.level) {
                        1 -> 17.5.sp
                        2 -> 15.5.sp
                        else -> 14.5.sp
                    }
                    Text(
                        text = formatInline(block.text, color),
                        color = color,
                        fontSize = size,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                is MarkdownBlock.Paragraph -> {
                    Text(
                        text = formatInline(block.text, color),
                        color = color,
                        fontSize = body,
                    )
                }
                is MarkdownBlock.Bullets -> {
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        for (item in block.items) {
                            Row(verticalAlignment = Alignment.Top) {
                                // The marker and the item are separate Texts in a top-aligned Row,
                                // so a wrapped item keeps its lines beside the marker rather than
                                // under it.
                                Text("\u2022  ", color = color.copy(alpha = 0.75f), fontSize = body)
                                Text(formatInline(item, color), color = color, fontSize = body)
                            }
                        }
                    }
                }
                is MarkdownBlock.Ordered -> {
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        block.items.forEachIndexed { index, item ->
                            Row(verticalAlignment = Alignment.Top) {
                                // Numbers come from each item's position in the list, starting at
                                // 1: the third item always shows "3. ".
                                Text(
                                    "${index + 1}. ",
                                    color = color.copy(alpha = 0.75f),
                                    fontSize = body,
                                    fontWeight = FontWeight.Medium,
                                )
                                Text(formatInline(item, color), color = color, fontSize = body)
                            }
                        }
                    }
                }
                is MarkdownBlock.Code -> {
                    // Code text is not passed through formatInline, so asterisks and backticks
                    // inside it stay literal; its size is body minus one, 12.5.sp.
                    Text(
                        text = block.code,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color.Black.copy(alpha = 0.25f))
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        color = color,
                        fontSize = (body.value - 1).sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }
}

/**
 * Inline-markdown subset → [AnnotatedString]: `code`, **bold**, *italic* /
 * _italic_, recursing into delimited content.
 */
private fun formatInline(s: String, color: Color): AnnotatedString = buildAnnotatedString {
    val n = s.length
    var i = 0
    while (i < n) {
        val c = s[i]
        if (c == '`') {
            // With no closing backtick, indexOf returns -1 and the check fails, so the backtick is
            // appended as a plain character; content between backticks is not recursed into.
            val j = s.indexOf('`', i + 1)
            if (j > i) {
                withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = Color.Black.copy(alpha = 0.2f))) {
                    append(s.substring(i + 1, j))
                }
                i = j + 1
                continue
            }
        }
        // Bold is tested before italic so that "**" is not read as two single italic markers. For
        // "a**b**", i=1 finds j=4, styles "b" bold and resumes at i=6.
        if (c == '*' && i + 1 < n && s[i + 1] == '*') {
            val j = s.indexOf("**", i + 2)
            if (j > i + 1) {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    append(formatInline(s.substring(i + 2, j), color))
                }
                i = j + 2
                continue
            }
        }
        // A single delimiter only opens italics when the next character differs, and only closes
        // on a match that is not doubled. For "_a_", j=2 and the body is "a". For "__x__", every
        // candidate fails these checks, so all five characters stay literal.
        if ((c == '*' || c == '_') && i + 1 < n && s[i + 1] != c) {
            val j = s.indexOf(c, i + 1)
            if (j > i && (j + 1 >= n || s[j + 1] != c)) {
                val body = s.substring(i + 1, j)
                // An empty body or one spanning a newline is rejected, and the delimiter falls
                // through to be appended as text.
                if (body.isNotEmpty() && '\n' !in body) {
                    withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                        append(formatInline(body, color))
                    }
                    i = j + 1
                    continue
                }
            }
        }
        // Any character that does not start a matched span is copied unchanged, including
        // unmatched delimiters.
        append(c)
        i++
    }
}
