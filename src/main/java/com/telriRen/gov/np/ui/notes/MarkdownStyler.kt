/*
 * Styles Markdown note text for display without changing any character, so editor offsets need no
 * remapping. filter walks the text line by line and keeps a running offset into the whole string.
 * Markdown.parseLine classifies each line. The line's leading syntax is dimmed with ink3, and a
 * block style is laid over the rest of the line. Regex passes then add bold, italic and link
 * styles inside the line. All colours come from the given PaperColors.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.notes.Markdown
import com.telriRen.gov.np.ui.theme.PaperColors

class MarkdownStyler(private val paperColors: PaperColors) : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val annotated = AnnotatedString.Builder(raw)
        val marker = SpanStyle(color = paperColors.ink3)

        // Start index of the current line within raw; every style range is line-relative plus this
        // offset.
        var offset = 0
        raw.split('\n').forEach { line ->
            val end = offset + line.length
            val parsed = Markdown.parseLine(0, line)

            // Prefix length is whatever parseLine stripped from the line. For example, an 8-char
            // line whose parsed text is 5 chars gets its first 3 chars dimmed. The coerce guards
            // against parsed text longer than the line. Image lines count as all prefix.
            val prefixLen = when (parsed.type) {
                Markdown.Type.P, Markdown.Type.Blank -> 0
                Markdown.Type.Image -> line.length
                else -> (line.length - parsed.text.length).coerceAtLeast(0)
            }
            if (prefixLen > 0) annotated.addStyle(marker, offset, offset + prefixLen)

            when (parsed.type) {
                Markdown.Type.H1 -> annotated.addStyle(
                    SpanStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold),
                    offset + prefixLen, end,
                )
                Markdown.Type.H2 -> annotated.addStyle(
                    SpanStyle(fontSize = 19.sp, fontWeight = FontWeight.Bold),
                    offset + prefixLen, end,
                )
                Markdown.Type.H3 -> annotated.addStyle(
                    SpanStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                    offset + prefixLen, end,
                )
                Markdown.Type.Quote -> {
                    annotated.addStyle(
                        SpanStyle(color = paperColors.ink2, fontStyle = FontStyle.Italic),
                        offset + prefixLen, end,
                    )
                }
                Markdown.Type.Check -> {
                    // Unchecked items keep only the dimmed prefix; only checked items are struck
                    // through and greyed.
                    if (parsed.checked) {
                        annotated.addStyle(
                            SpanStyle(
                                textDecoration = TextDecoration.LineThrough,
                                color = paperColors.ink3,
                            ),
                            offset + prefixLen, end,
                        )
                    }
                }
                Markdown.Type.Image -> annotated.addStyle(
                    SpanStyle(color = paperColors.green, fontSize = 13.sp),
                    offset, end,
                )
                else -> {}
            }

            // inline: bold, italic, links (scan full line, offsets shift by line offset)
            Regex("\\*\\*(.+?)\\*\\*").findAll(line).forEach { m ->
                annotated.addStyle(SpanStyle(fontWeight = FontWeight.Bold),
                    offset + m.range.first, offset + m.range.last + 1)
                // dim the ** markers
                annotated.addStyle(marker, offset + m.range.first, offset + m.range.first + 2)
                // The match range's last index is inclusive. For "**hi**" at offset 0 the range is
                // 0..5, so bold covers 0 until 6, and the markers cover 0 until 2 and 4 until 6.
                annotated.addStyle(marker, offset + m.range.last - 1, offset + m.range.last + 1)
            }
            // The lookarounds reject a star next to another star or a word character, so the stars
            // of a bold pair are not read as italics. They also stop the italic body from starting
            // or ending with a space or star.
            Regex("(?<![*\\w])\\*(?![*\\s])(.+?)(?<![*\\s])\\*(?![*\\w])").findAll(line).forEach { m ->
                annotated.addStyle(SpanStyle(fontStyle = FontStyle.Italic),
                    offset + m.range.first, offset + m.range.last + 1)
            }
            Regex("\\[([^\\]]+)]\\(([^)\\s]+)\\)").findAll(line).forEach { m ->
                // dim the whole link, then highlight its label
                annotated.addStyle(marker, offset + m.range.first, offset + m.range.last + 1)
                // Group 1 is mandatory in the pattern, so it is present for every match.
                val labelRange = m.groups[1]!!.range
                annotated.addStyle(
                    SpanStyle(
                        color = paperColors.green,
                        textDecoration = TextDecoration.Underline,
                    ),
                    offset + labelRange.first, offset + labelRange.last + 1,
                )
            }

            // split drops the newline characters, so each next line starts one past the previous
            // end.
            offset = end + 1  // +1 for the \n
        }

        // Identity mapping — typing/cursor positions map 1:1; we only add styles, never modify text.
        return TransformedText(annotated.toAnnotatedString(), OffsetMapping.Identity)
    }
}
