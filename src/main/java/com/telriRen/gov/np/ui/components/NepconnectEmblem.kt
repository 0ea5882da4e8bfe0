package com.telriRen.gov.np.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telriRen.gov.np.R

/**
 * Emblem image used across the app, scaled to fit the given width.
 * [halo] is accepted but currently has no effect.
 */
@Composable
fun DigiNPLEmblem(
    size: Dp = 96.dp,
    halo: Boolean = false,
) {
    // Only the width is constrained; Fit keeps the drawable's aspect ratio within it.
    Image(
        painter = painterResource(R.drawable.emblem),
        contentDescription = "DigiNepal",
        modifier = Modifier.width(size),
        contentScale = ContentScale.Fit,
    )
}
