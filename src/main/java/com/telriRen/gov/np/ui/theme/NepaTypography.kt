package com.telriRen.gov.np.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The app's extra text styles beside Material's, reached as `MaterialTheme.nepaTypography`. */
object NepaTypography {
    /** Tiny monospaced label, e.g. "H1" beside a heading-level choice. */
    val monoTiny = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp, fontWeight = FontWeight.Medium)
}

val MaterialTheme.nepaTypography: NepaTypography get() = NepaTypography
