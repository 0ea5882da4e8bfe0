/*
 * Turns one parsed Reader.Block into Compose text, picking padding, color, font and size from
 * block.kind. Every font size and line height is a base value multiplied by scaleState.floatValue,
 * so changing that shared state resizes every block at once: at scale 1.2, body text goes from
 * 17sp to 20.4sp and its line height from 27sp to 32.4sp. List items are drawn as a row holding a
 * bullet and the text, and pre blocks as a rounded, shaded monospace box that fills the width.
 */
package com.telriRen.gov.np.browser

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.ui.theme.PaperColors

// Renders one reader block, styled by the HTML tag it came from.
@Composable
internal fun ReaderPaneItemContent(
    block: Reader.Block,
    colors: PaperColors,
    scaleState: MutableFloatState,
) {
    // Kinds are matched in pairs: h1 and h2 share the 20sp bold style, and h3 and h4 share the
    // 17sp semibold one. Any kind not listed here, including unknown tags, falls through to else
    // and is drawn as a body paragraph.
    when (block.kind) {
        "h1", "h2" -> Text(
            block.text,
            modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
            color = colors.ink,
            fontSize = (scaleState.floatValue * 20).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
        )
        "h3", "h4" -> Text(
            block.text,
            modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
            color = colors.ink,
            fontSize = (scaleState.floatValue * 17).sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Serif,
        )
        "blockquote" -> Text(
            block.text,
            modifier =
                Modifier
                    .padding(vertical = 8.dp)
                    .border(0.dp, colors.border)
                    .padding(start = 12.dp),
            color = colors.ink2,
            fontSize = (scaleState.floatValue * 17).sp,
            fontFamily = FontFamily.Serif,
            lineHeight = (scaleState.floatValue * 27).sp,
        )
        "figcaption" -> Text(
            block.text,
            modifier = Modifier.padding(bottom = 8.dp),
            color = colors.ink3,
            fontSize = (scaleState.floatValue * 13).sp,
        )
        "pre" ->
            Text(
                block.text,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.surface2)
                        .padding(10.dp),
                color = colors.ink,
                fontSize = (scaleState.floatValue * 13).sp,
                fontFamily = FontFamily.Monospace,
            )
        "li" ->
            Row(
                modifier = Modifier.padding(vertical = 3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The bullet is its own Text at the same scaled size as the item, in the dimmer
                // ink2 color. Because the Row uses Alignment.Top, the bullet stays beside the
                // first line when the item text wraps.
                Text(
                    "•  ",
                    color = colors.ink2,
                    fontSize = (scaleState.floatValue * 17f).sp,
                )
                // Item text uses the body paragraph's serif font, 17sp size and 27sp line height.
                // It has no 12dp bottom gap, because the Row already adds 3dp above and below each
                // item.
                Text(
                    block.text,
                    color = colors.ink,
                    fontSize = (scaleState.floatValue * 17f).sp,
                    fontFamily = FontFamily.Serif,
                    lineHeight = (scaleState.floatValue * 27).sp,
                )
            }
        else -> Text(
            block.text,
            modifier = Modifier.padding(bottom = 12.dp),
            color = colors.ink,
            fontSize = (scaleState.floatValue * 17).sp,
            fontFamily = FontFamily.Serif,
            lineHeight = (scaleState.floatValue * 27).sp,
        )
    }
}
