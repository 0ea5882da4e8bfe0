/*
 * Holds four shared composable lambdas that each show one fixed label. One is a padded, muted
 * PICKUP DATE header. The other three are bold, letter-spaced button labels: CANCEL twice in ink
 * and BACK once in muted colour.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsScheduleKt {
    internal val lambda_1: @Composable () -> Unit = {
        Text(text = "PICKUP DATE", modifier = Modifier.padding(start = 24.dp, top = 18.dp, end = 12.dp), color = Ng.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp)
    }

    /**
     * The RowScope receiver lets this lambda serve as row-based content, such as a Material 3
     * button body.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(text = "CANCEL", color = Ng.ink, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(text = "BACK", color = Ng.muted, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
    }

    /**
     * Its text and style match lambda_2, but it is held as a separate value.
     */
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text(text = "CANCEL", color = Ng.ink, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
    }
}
