/*
 * Holds three fixed icon bodies for Box slots, all drawn in white with some alpha. Each has a null
 * content description, so accessibility services treat it as decorative and skip it.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BlurOff
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsBackdropSheetKt {
    /**
     * The blur-off icon at full white and Icon's default size.
     */
    internal val lambda_1: @Composable BoxScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.BlurOff,
                contentDescription = null,
                tint = Color.White,
            )
        }

    /**
     * The blur-on icon dimmed to 75% alpha, giving a softer look than the other two.
     */
    internal val lambda_2: @Composable BoxScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.BlurOn,
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.75f),
            )
        }

    /**
     * The blur-on icon at full white, fixed at 30 dp square. The other two bodies keep Icon's
     * default size.
     */
    internal val lambda_3: @Composable BoxScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.BlurOn,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = Color.White,
            )
        }
}
