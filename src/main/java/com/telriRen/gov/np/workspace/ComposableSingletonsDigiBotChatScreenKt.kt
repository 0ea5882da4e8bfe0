/*
 * Holds one lazy-list item lambda that shows Typing, created once and then handed unchanged to
 * every caller.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDigiBotChatScreenKt {
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        Typing()
    }
}
