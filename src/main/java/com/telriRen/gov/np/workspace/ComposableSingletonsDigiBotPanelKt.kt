/*
 * Holds three composable lambdas, each created once on first access: two lazy-list item bodies
 * showing BotIntro and Typing, and a text label inviting the user to ask DigiBot.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

internal object ComposableSingletonsDigiBotPanelKt {
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        BotIntro()
    }

    internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
        Typing()
    }

    internal val lambda_3: @Composable () -> Unit = {
        Text(nl("Ask DigiBot…", "DigiBot लाई सोध्नुहोस्…"))
    }
}
