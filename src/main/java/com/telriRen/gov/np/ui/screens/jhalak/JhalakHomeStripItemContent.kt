/*
 * Draws one Home tray entry as a narrow clickable column with avatar and first name. The entry is
 * read from items at index i, while the click hands viewerTray, that same index i, mine and router
 * to JhalakHomeStripClickHandler. The entry's has_unseen flag picks both the avatar ring and the
 * name colour.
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

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.jhalak.JhalakApi

/** One Home tray item: avatar and first name; a click opens the viewer at this index. */
@Composable
internal fun LazyItemScope.JhalakHomeStripItemContent(
    items: List<JhalakApi.TrayEntry>,
    viewerTray: List<JhalakApi.TrayEntry>,
    mine: JhalakApi.TrayEntry?,
    router: Router,
    i: Int,
) {
        // i must be a valid index into items, or this throws IndexOutOfBoundsException.
        val t = items[i]
        // Clipping comes before clickable, so the press ripple stays inside the rounded corners.
        Column(
            modifier = Modifier
                .width(62.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(
                    onClick = JhalakHomeStripClickHandler(viewerTray, i, mine, router),
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            JAvatar(
                p = t.user,
                size = 54.dp,
                ring = if (t.has_unseen) Ring.Unseen else Ring.Seen,
            )
            Spacer(Modifier.height(4.dp))
            // substringBefore returns the whole name when it has no space, so "Sita Sharma" shows
            // "Sita" and "Sita" stays "Sita".
            Text(
                text = t.user.displayName.substringBefore(' '),
                color = if (t.has_unseen) Jx.ink else Jx.ink3,
                fontSize = 11.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
}
