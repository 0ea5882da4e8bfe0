/*
 * Draws a tappable row inside a TimelineRail that reports how many older messages are hidden.
 * Tapping the row flips the shared showAllOlder state to true, and whatever reads that state
 * decides what to reveal. The rail is given null, true and false for its leading parameters and
 * this row as its content.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * hiddenCount feeds only the label text, and the click handler does not read it. The row only ever
 * sets showAllOlder to true, never back to false.
 */
class TimelineRailItem(
    private val showAllOlder: MutableState<Boolean>,
    private val colors: PaperColors,
    private val hiddenCount: Int

) {
    /**
     * The clip comes before clickable, so the press ripple follows the 10dp rounded shape. The
     * padding comes after clickable, so the padded margin is part of the tappable area.
     */
    @Composable
    operator fun invoke(
        p1: LazyItemScope
    ) {
        // Tapping the rail reveals the hidden older messages.
        TimelineRail(
            null, true, false, { Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { showAllOlder.value = true }
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With a null content description, accessibility services skip the icon and rely
                // on the text beside it. The icon and the text share the green tint.
                Icon(
                    Icons.Filled.UnfoldMore,
                    contentDescription = null,
                    tint = colors.green,
                    modifier = Modifier.size(18.dp),
                )
                // Keeps an 8dp gap between the 18dp icon and the label.
                Spacer(modifier = Modifier.width(8.dp))
                // Only a count of exactly 1 gives the singular. Any other value, 0 included, uses
                // the plural form, so 3 shows "Show 3 earlier messages".
                Text(
                    text = if (hiddenCount == 1) "Show 1 earlier message"
                    else "Show $hiddenCount earlier messages",
                    color = colors.green,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
         }
        )
    }
}
