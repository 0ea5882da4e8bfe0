package com.telriRen.gov.np.workspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.ui.theme.PaperColors

/** Renders the workspace's label for a category key. */
@Composable
internal fun CategoryLabel(
    ws: WsCtx,
    key: String,
    colors: PaperColors,
) {
    // The text comes from ws.catLabel, so the raw key is never shown directly.
    Text(text = ws.catLabel(key), color = colors.ink, fontSize = 12.sp)
}
