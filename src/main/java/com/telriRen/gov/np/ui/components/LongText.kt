package com.telriRen.gov.np.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.l10n
import java.util.Locale
import kotlin.math.ceil

/** Message display collapse thresholds and send size caps. */
object LongText {
    const val COLLAPSED_CHARS = 1_500
    const val COLLAPSED_LINES = 12
    const val MAX_SEND_CHARS = 8_000
    const val EXPANDED_CHARS = 20_000
    const val TOO_LONG_MESSAGE = "This message is too long. Send it as a file instead."

    /** Cap [s] to [max] chars, never splitting a surrogate pair. */
    fun cap(s: String, max: Int): String {
        // A string that already fits is returned unchanged.
        if (s.length <= max) return s
        var end = max
        // A high surrogate at the cut would be left unpaired, so it is dropped and the result can
        // be max-1 chars.
        if (end > 0 && Character.isHighSurrogate(s[end - 1])) end -= 1
        // A negative max makes substring throw.
        return s.substring(0, end)
    }

    /** Locale-grouped count, e.g. "12,000". */
    fun formatCount(n: Int): String = String.format(Locale.getDefault(), "%,d", n)
}

/**
 * Per-script line metrics. If Devanagari appears in the first 400 characters,
 * the text gets a taller line height (1.55em instead of 1.34em) and font
 * padding, so its glyphs don't touch adjacent lines. Lines are centered and
 * not trimmed.
 */
fun chatTextStyle(sample: String, fontSize: TextUnit): TextStyle {
    // Only the Devanagari block 0x0900..0x097F is checked, and only in the first 400 characters.
    // An empty sample gets the 1.34em style.
    val devanagari = sample.take(400).any { it.code in 0x0900..0x097F }
    return TextStyle(
        fontSize = fontSize,
        lineHeight = if (devanagari) 1.55.em else 1.34.em,
        platformStyle = PlatformTextStyle(includeFontPadding = devanagari),
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.None
        )
    )
}

/**
 * Plain-text message body. Collapsed, the text is capped to 1,500 characters
 * before layout and limited to 12 lines with an ellipsis; expanded, it shows
 * up to 20,000 characters followed by a note of how many were left out. A
 * "Read more" / "Show less" toggle appears when the text is long or visually
 * overflows.
 */
@Composable
fun ExpandableMessageText(
    id: String,
    text: String,
    color: Color,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    toggleColor: Color = color
) {
    var expanded by rememberSaveable(id) { mutableStateOf(false) }
    // Not saved, because it is recomputed from layout on every composition. Only id-keyed state
    // survives recreation.
    var visualOverflow by remember(id) { mutableStateOf(false) }
    val isLong = text.length > LongText.COLLAPSED_CHARS
    val showToggle = isLong || visualOverflow

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (!expanded) {
            val collapsed = remember(text) { LongText.cap(text, LongText.COLLAPSED_CHARS) }
            // The marker appears only when the text exceeds the cap. trimEnd keeps whitespace out
            // from before the "…".
            val withMarker = if (isLong) "${collapsed.trimEnd()}…" else collapsed
            // The flag is written only when it changes, so each layout pass does not cause another
            // recomposition.
            Text(
                text = withMarker,
                color = color,
                fontSize = fontSize,
                overflow = TextOverflow.Ellipsis,
                maxLines = LongText.COLLAPSED_LINES,
                onTextLayout = { result -> if (result.hasVisualOverflow != visualOverflow) visualOverflow = result.hasVisualOverflow },
                style = chatTextStyle(collapsed, fontSize)
            )
        } else {
            val expandedText = remember(text) { LongText.cap(text, LongText.EXPANDED_CHARS) }
            Text(text = expandedText, color = color, fontSize = fontSize, style = chatTextStyle(expandedText, fontSize))
            // Example: if the capped text keeps 20,000 of 25,000 characters, hidden is 5,000 and
            // the note is shown.
            val hidden = text.length - expandedText.length
            if (hidden > 0) {
                Text(
                    text = l10n("Message truncated — ${LongText.formatCount(hidden)} characters not shown", "संदेश छोटा किया गया — ${LongText.formatCount(hidden)} अक्षर नहीं दिखाए गए"),
                    modifier = Modifier.padding(top = 6.dp),
                    color = color.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    fontStyle = FontStyle.Italic
                )
            }
        }
        // Overflow is only measured in the collapsed branch. Once set, the toggle stays visible
        // after expanding.
        if (showToggle) {
            Text(
                text = l10n(if (expanded) "Show less" else "Read more"),
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clickable { expanded = !expanded }
                    .padding(vertical = 4.dp),
                color = toggleColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Placeholder shown for a message payload that cannot be rendered.
 */
@Composable
fun UnsupportedMessageText(color: Color, modifier: Modifier = Modifier) {
    Text(
        text = l10n("Unsupported message"),
        modifier = modifier,
        color = color,
        fontSize = 13.sp,
        fontStyle = FontStyle.Italic
    )
}

/**
 * Wrap matched ranges in an AnnotatedString as underlined URL link annotations.
 * Ranges reaching past the end of [text] are skipped; "www." links get an
 * "https://" prefix.
 */
fun linkify(text: String, ranges: List<IntRange>, linkColor: Color): AnnotatedString =
    buildAnnotatedString {
        // The full text is appended first so that link ranges use the same offsets as the source
        // string.
        append(text)
        ranges.forEach { r ->
            if (r.last < text.length) {
                val raw = text.substring(r)
                val url = if (raw.startsWith("www.", true)) "https://$raw" else raw
                addLink(
                    LinkAnnotation.Url(url, TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))),
                    r.first,
                    r.last + 1
                )
            }
        }
    }

/**
 * Chat-bubble text with its [meta] (e.g. time and ticks) placed at the end of
 * the last line when it fits there, otherwise on its own row below. Long or
 * visually overflowing text is shown as a plain capped text followed by a
 * "Read more" / "Show less" toggle that carries the meta instead.
 */
@Composable
fun ChatBubbleText(
    id: String,
    text: AnnotatedString,
    color: Color,
    fontSize: TextUnit,
    metaColor: Color,
    meta: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    var expanded by rememberSaveable(id) { mutableStateOf(false) }
    var visualOverflow by remember(id) { mutableStateOf(false) }
    // visualOverflow is only updated while collapsed. After a flip to true it stays true when
    // expanded, so the toggle keeps showing "Show less".
    val showToggle = text.length > LongText.COLLAPSED_CHARS || visualOverflow
    val style = remember(text.text, fontSize) { chatTextStyle(text.text, fontSize) }
    val renderText = remember(text, expanded) {
        val cap = if (expanded) LongText.EXPANDED_CHARS else LongText.COLLAPSED_CHARS
        // subSequence keeps link and span annotations on the kept prefix. The cut point comes from
        // capping the plain text, and the appended "…" carries no style.
        if (text.length <= cap) text else text.subSequence(0, LongText.cap(text.text, cap).length) + AnnotatedString("…")
    }
    // Expanded text has no line limit, only the character cap.
    val maxLines = if (expanded) Int.MAX_VALUE else LongText.COLLAPSED_LINES
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // While no toggle is needed, the meta shares the text's last line. An overflow report
        // switches to the toggle branch.
        if (!showToggle) {
            TextWithInlineMeta(renderText, style, color, maxLines, { if (it != visualOverflow) visualOverflow = it }, meta)
        } else {
            // Long or overflowing text: the meta moves to the toggle row below.
            Text(
                text = renderText,
                color = color,
                overflow = TextOverflow.Ellipsis,
                maxLines = maxLines,
                onTextLayout = { if (!expanded && it.hasVisualOverflow != visualOverflow) visualOverflow = it.hasVisualOverflow },
                style = style
            )
            val hidden = if (renderText === text) 0 else text.length - renderText.length + 1
            if (expanded && hidden > 0) {
                Text(
                    text = l10n("Message truncated — ${LongText.formatCount(hidden)} characters not shown", "संदेश छोटा किया गया — ${LongText.formatCount(hidden)} अक्षर नहीं दिखाए गए"),
                    modifier = Modifier.padding(top = 6.dp),
                    color = color.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    fontStyle = FontStyle.Italic
                )
            }
            TextWithInlineMeta(
                text = AnnotatedString(if (expanded) "Show less" else "Read more"),
                style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                color = metaColor,
                maxLines = 1,
                onOverflow = {},
                meta = meta,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clickable { expanded = !expanded }
            )
        }
    }
}

/**
 * Lays out [text] (capped at [maxLines] with an ellipsis) and [meta]. The meta
 * sits end-aligned on the last text line when that line is left-to-right and
 * there is room; otherwise it is placed end-aligned on a row below the text.
 */
@Composable
private fun TextWithInlineMeta(
    text: AnnotatedString,
    style: TextStyle,
    color: Color,
    maxLines: Int,
    onOverflow: (Boolean) -> Unit,
    meta: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    // A plain array rather than Compose state, so writing the layout result from onTextLayout
    // never triggers recomposition; the measure block below only reads it.
    val textLayout = remember { arrayOfNulls<TextLayoutResult>(1) }
    val content: @Composable () -> Unit = {
        Text(
            text = text,
            color = color,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
            onTextLayout = { textLayout[0] = it; onOverflow(it.hasVisualOverflow) },
            style = style
        )
        Box(contentAlignment = Alignment.TopStart) { meta() }
    }
    Layout(content = content, modifier = modifier) { measurables, constraints ->
        val textPlaceable = measurables[0].measure(constraints.copy(minWidth = 0, minHeight = 0))
        // Meta is measured unconstrained, so it keeps its full width even in a narrow bubble.
        val metaPlaceable = measurables[1].measure(Constraints())
        val gapPx = 8.dp.roundToPx()
        // End of the last laid-out line; falls back to the full text width before the first layout.
        val lastLineWidth = textLayout[0]
            ?.takeIf { it.lineCount > 0 }?.let { ceil(it.getLineRight(it.lineCount - 1)).toInt() }
            ?: textPlaceable.width
        // On a right-to-left last line the free space is on the left, so the meta is always pushed
        // to a row below.
        val lastLineRtl = textLayout[0]?.takeIf { it.lineCount > 0 }
            ?.let { it.getParagraphDirection(it.getLineStart(it.lineCount - 1)) == ResolvedTextDirection.Rtl } == true
        // Example at density 1: maxWidth 300, last line ends at 200, gap 8, meta 60 gives 268 <=
        // 300, so it fits and the width becomes max(textWidth, 268).
        val fits = !lastLineRtl && lastLineWidth + gapPx + metaPlaceable.width <= constraints.maxWidth
        val width: Int
        val height: Int
        if (fits) {
            width = maxOf(textPlaceable.width, lastLineWidth + gapPx + metaPlaceable.width)
            height = maxOf(textPlaceable.height, metaPlaceable.height)
        } else {
            // Meta goes on its own row below the text.
            width = (maxOf(textPlaceable.width, metaPlaceable.width)).coerceAtMost(constraints.maxWidth)
            // Text and meta are stacked, so their heights add.
            height = textPlaceable.height + metaPlaceable.height
        }
        layout(width.coerceAtLeast(constraints.minWidth), height) {
            textPlaceable.place(0, 0)
            // When sharing the last line, the meta is nudged down by 2px.
            metaPlaceable.place(width - metaPlaceable.width, height - metaPlaceable.height + if (fits) 2 else 0)
        }
    }
}
