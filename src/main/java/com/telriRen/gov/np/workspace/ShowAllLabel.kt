/*
 * Provides the toggle text for expanding or collapsing an entry list, drawn in the palette's
 * green.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * While showAll is true it offers to show less; otherwise it gives the count, so 12 visible
 * entries reads "Show all 12", and the Nepali form formats the number with ws.num.
 */
@Composable
fun RowScope.showAllLabel(
    visible: List<Entry>, ws: WsCtx, p: PaperColors, showAll: MutableState<Boolean>
) = Text(
    if (showAll.value) nl("Show less", "कम देखाउनुहोस्")
    else nl("Show all ${visible.size}", "सबै ${ws.num(visible.size)} देखाउनुहोस्"),
    color = p.green,
)
