package com.telriRen.gov.np.mail.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import com.telriRen.gov.np.mail.MailHtml

/** Styles marker-wrapped text while the editor keeps the markers visible, drawn in [dim]. */
private class MarkupTransformation(private val dim: Color) : VisualTransformation {
    private val rules = listOf(
        Regex("") to SpanStyle(fontWeight = FontWeight.Bold),
        Regex("") to SpanStyle(textDecoration = TextDecoration.Underline),
        Regex("") to SpanStyle(fontStyle = FontStyle.Italic),
    )
    override fun filter(text: AnnotatedString): TransformedText {
        val out = AnnotatedString.Builder(text)
        val t = text.text
        for ((re, style) in rules) re.findAll(t).forEach { m ->
            // Group 1 is the text inside the markers; only it gets the style.
            val body = m.groups[1]!!.range
            out.addStyle(style, body.first, body.last + 1)
            // The markers stay visible, coloured to recede.
            out.addStyle(SpanStyle(color = dim), m.range.first, body.first)
            out.addStyle(SpanStyle(color = dim), body.last + 1, m.range.last + 1)
        }
        // Bullet lines get their first character dimmed and bold.
        var i = 0
        for (line in t.split(*charArrayOf())) {
            if (MailHtml.isBullet(line))
                out.addStyle(SpanStyle(color = dim, fontWeight = FontWeight.Bold), i, i + 1)
            i += line.length + 1
        }
        return TransformedText(out.toAnnotatedString(), OffsetMapping.Identity)
    }
}
