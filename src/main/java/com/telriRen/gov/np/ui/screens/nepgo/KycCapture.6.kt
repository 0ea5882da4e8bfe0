/*
 * Builds a full-width alert callout from shared shape, colour and icon values, with the icon and
 * both text lines drawn in one red colour.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* A red-tinted note with an alert icon: a bold heading above the body text. */
@Composable
fun AttentionNote(title: String, body: String) {
    // Clipping comes before the background so the tint fills only the rounded shape, and the
    // border reuses that shape so its outline follows the same corners; padding comes last, so the
    // 12dp inset sits inside the border.
    Row(Modifier
        .fillMaxWidth()
        .clip(Ng.shapeSm)
        .background(Ng.redTint)
        .border(1.dp, Ng.red.copy(alpha = .25f), Ng.shapeSm)
        .padding(12.dp), verticalAlignment = Alignment.Top) {
        // A null content description makes accessibility services skip the icon, so the heading
        // text carries the meaning; the row's top alignment keeps the icon level with the heading
        // when the body wraps.
        Icon(NgIcons.alert, null, Modifier.size(18.dp), tint = Ng.red)
        Spacer(Modifier.width(10.dp))
        // The weight gives the column all width left after the 18dp icon and 10dp spacer, so long
        // text wraps instead of overflowing the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = Ng.red,
                fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(body, color = Ng.red,
                fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}
