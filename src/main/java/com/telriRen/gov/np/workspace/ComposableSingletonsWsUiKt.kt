/*
 * Holds three row-scoped composable lambdas, each created once: one with no content, one showing
 * OK and one showing Cancel.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

internal object ComposableSingletonsWsUiKt {
    // Empty row content
    internal val lambda_1: @Composable RowScope.() -> Unit = {
    }

    /**
     * Passes nl only two forms, an English and a Devanagari string.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(nl("OK", "ठीक छ"))
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(nl("Cancel", "रद्द"))
    }
}
