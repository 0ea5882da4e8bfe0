/*
 * Shows the saver's current flash message as a rounded pill filled with the ink colour. The text
 * colour depends on whether the palette is dark.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun AnimatedVisibilityScope.FlashBanner(saver: DocSaver, p: PaperColors) {
    // A null flash is replaced so Text always gets a non-null string.
    val s = saver.flash ?: ""
    // Clip comes before background so the fill follows the 12dp corners, and padding is applied
    // last, inside the fill.
    Text(s,
        modifier = Modifier.clip(RoundedCornerShape(12.dp))
            .background(p.ink).padding(horizontal = 14.dp, vertical = 10.dp),
        color = if (p.dark) p.bg else p.surface, fontSize = 13.sp)
}
