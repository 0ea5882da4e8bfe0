/*
 * Holds one shared RowScope composable lambda that shows a bold, letter-spaced KEEP label in
 * Ng.ink, fit for use as a button's content.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsTripLiveKt {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(text = "KEEP", color = Ng.ink, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
    }
}
