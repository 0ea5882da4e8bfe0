/*
 * Draws one rounded tile with a minimum height in a grid of market tiles, with an optional SOON
 * badge, the tile's name and its blurb. A tap hands the tile's mode and route to onModeOrRouteTo.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.Router
import com.telriRen.gov.np.ui.theme.Tokens

/**
 * Grid cell content for tile index p2. A tap runs the tile's
 * mode or route through onModeOrRouteTo.
 */
@Composable
internal fun LazyGridItemScope.MarketTileItemContent(items: List<MarketApi.Tile>, p2: Int, onMode: (Mode) -> Unit, router: Router) {
    // items.get throws if p2 lies outside the list, so p2 must be a valid index.
    val t = items.get(p2)
    // Clip comes before background and clickable so the fill and ripple follow the 12.dp corners,
    // and padding comes last so its 10.dp inset stays inside the tap area.
    Column(
        modifier = Modifier
            .heightIn(min = 108.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Tokens.bgSurface)
            .border(0.5.dp, Tokens.border, RoundedCornerShape(12.dp))
            .clickable { onModeOrRouteTo(t.mode, t.routeTo, onMode, router) }
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Only the exact status coming_soon adds the badge, and the tile stays clickable either
        // way.
        if (t.status == "coming_soon") Text("SOON", color = Tokens.text2, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text(t.name, color = Tokens.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
        // Blurbs longer than three lines end in an ellipsis.
        Text(t.blurb, color = Tokens.text2, fontSize = 11.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}
