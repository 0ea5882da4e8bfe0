/*
 * Draws one story tray avatar: the entry at index in items, its avatar ringed by seen or unseen
 * state, and a one-line short name below. A tap hands viewerTray, the same index and mine to
 * StoriesTrayOpen, so index must point at the matching entry in both lists.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.jhalak.JhalakApi

/** One avatar in the tray. */
@Composable
internal fun LazyItemScope.StoriesTrayItem(
    items: List<JhalakApi.TrayEntry>,
    viewerTray: List<JhalakApi.TrayEntry>,
    mine: JhalakApi.TrayEntry?,
    index: Int,
) {
    // An index outside items throws IndexOutOfBoundsException.
    val e = items[index]
    // Clipping comes before clickable so the press ripple keeps the rounded corners.
    Column(
        modifier = Modifier.width(72.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable { StoriesTrayOpen(viewerTray, index, mine) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // has_unseen picks both the ring here and the label colour below.
        JAvatar(e.user, 66.dp, if (e.has_unseen) Ring.Unseen else Ring.Seen)
        Spacer(Modifier.height(4.dp))
        Text(
            // First word of the display name
            e.user.displayName.substringBefore(' '),
            color = if (e.has_unseen) Jx.ink else Jx.ink3,
            fontSize = 12.sp, overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
