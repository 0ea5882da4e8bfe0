/*
 * Holds fixed text labels as composable lambda singletons, so each label slot gets the same
 * instance on every composition.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SoundUploadLambdas {
    /**
     * The RowScope receiver limits where lambdas 1 and 4 can be passed to row content slots. The
     * other three fit plain slots.
     */
    internal val lambda1: @Composable RowScope.() -> Unit = {
        Text(text = "Use this sound instead")
    }
    internal val lambda2: @Composable () -> Unit = {
        Text(text = "Title (required)")
    }
    internal val lambda3: @Composable () -> Unit = {
        Text(text = "Nepali title (optional)")
    }
    internal val lambda4: @Composable RowScope.() -> Unit = {
        Text(text = "Choose audio file")
    }
    internal val lambda5: @Composable () -> Unit = {
        Text(text = "Loading...")
    }
}
