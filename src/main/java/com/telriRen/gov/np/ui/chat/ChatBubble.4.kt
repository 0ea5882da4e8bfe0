package com.telriRen.gov.np.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.ui.components.chatTextStyle

// Shows a quoted name and snippet inside a tinted bubble, with colours chosen
// by whether the message is outgoing.
@Composable
fun QuoteBlock(
    name: String,
    snippet: String,
    isOutgoing: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    // Colours come from LocalChatColors, so the palette provided above this composable applies.
    // Outgoing and incoming quotes each use their own four colours.
    val colors = LocalChatColors.current
    val bg        = if (isOutgoing) colors.outQuoteBg       else colors.inQuoteBg
    val bar       = if (isOutgoing) colors.outQuoteBar      else colors.inQuoteBar
    val nameColor = if (isOutgoing) colors.outQuoteName     else colors.inQuoteName
    val textColor = if (isOutgoing) colors.outQuoteText     else colors.inQuoteText

    // Clip comes before background and clickable, so both the tint and the click ripple stay
    // inside the rounded corners. A null onClick adds no clickable modifier, so the block then has
    // no ripple or click semantics. IntrinsicSize.Min gives the bar's fillMaxHeight the text
    // height to fill.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .widthIn(min = 140.dp)
            .height(IntrinsicSize.Min) // makes Row as tall as the texts
            .clip(RoundedCornerShape(9.dp))
            .background(bg)
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // Accent bar stretches with row height
        Box(
            modifier = Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(bar)
        )

        Column(
            modifier = Modifier.padding(start = 8.dp, end = 10.dp, top = 5.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // One line with ellipsis keeps a long name from pushing the snippet down.
            Text(
                text = name,
                color = nameColor,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The style is computed from the snippet itself. Two lines at most cap the quote's
            // height whatever the snippet length.
            Text(
                text = snippet,
                style = chatTextStyle(snippet, 13.sp),
                color = textColor,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
