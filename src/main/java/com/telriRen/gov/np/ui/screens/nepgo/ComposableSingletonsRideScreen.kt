/*
 * Holds one shared BoxScope composable lambda whose body is empty, so it shows nothing.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsRideScreenKt {
    internal val lambda_1: @Composable BoxScope.() -> Unit = {
    }
}
