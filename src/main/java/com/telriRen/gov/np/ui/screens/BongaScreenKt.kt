@file:JvmName("BongaScreenKt")

package com.telriRen.gov.np.ui.screens

import androidx.compose.runtime.Composable
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.ui.screens.nepgo.NepGoScreen

/**
 * Bonga home — a thin alias that shows the NepGo screen.
 */
@Composable
fun BongaScreen(router: Router) {
    // Passes router through unchanged, so NepGoScreen decides all navigation.
    NepGoScreen(router)
}
