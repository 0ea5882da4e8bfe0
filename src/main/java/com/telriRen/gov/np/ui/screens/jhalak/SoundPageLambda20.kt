/*
 * Plain Report text with default style, taking no scope parameter.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SoundPageLambda20 {
    val reportMenuText =
        @Composable { Text("Report") }
}
