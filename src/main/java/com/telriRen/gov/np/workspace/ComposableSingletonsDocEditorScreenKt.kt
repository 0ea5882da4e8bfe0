/*
 * Holds two composable lambdas, each created once when the object is first read: a semibold "Ask
 * DigiBot" label and a bot icon.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.telriRen.gov.np.core.nl

internal object ComposableSingletonsDocEditorScreenKt {
    internal val lambda_1: @Composable () -> Unit = {
        Text(
            nl("Ask DigiBot", "DigiBot लाई सोध्नुहोस्"),
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * The null content description gives accessibility services no text for this icon, so any
     * spoken label has to come from nearby text.
     */
    internal val lambda_2: @Composable () -> Unit = {
        Icon(
            WsIcons.bot,
            null
        )
    }
}
