/*
 * Holds two lazy-list item lambdas, each created once, that call SkeletonRows with 3 and with 2;
 * only the argument differs.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLoansScreenKt {
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        SkeletonRows(3)
    }

    internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
        SkeletonRows(2)
    }
}
