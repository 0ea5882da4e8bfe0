/*
 * Draws simple chat rows from theme Tokens. Bubble places one message box at the end or the start
 * of a full-width row. DeliveryLine writes a timestamp line beneath it.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.ui.theme.Tokens

/** A plain chat bubble: [mine] sits at the end in the primary colour, otherwise at the start on the surface colour. */
@Composable
fun Bubble(text: String, mine: Boolean) {
    // The row fills the width, so its arrangement decides the bubble's side.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        // Bubbles are capped at 280dp wide. The padding is applied after the clip, so the text
        // sits inside the rounded shape.
        Box(
            Modifier
                .widthIn(max = 280.dp)
                .clip(Tokens.rCard)
                .background(if (mine) Tokens.primary else Tokens.bgSurface)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Text on the primary fill uses the inverse text colour to stay readable.
            Text(text, color = if (mine) Tokens.textInverse else Tokens.text, fontSize = Tokens.tBubble)
        }
    }
}

/** The small time line under a bubble. */
@Composable
fun DeliveryLine(ts: String, color: Color) {
    // ts is shown exactly as passed, with no formatting, in the monospace size token.
    Text(ts, color = color, fontSize = Tokens.tMono, modifier = Modifier.padding(horizontal = 12.dp))
}
