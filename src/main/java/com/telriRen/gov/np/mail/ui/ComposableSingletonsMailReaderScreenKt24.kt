/*
 * Holds one composable lambda, stored once in an object, that draws the filled snooze icon; its
 * null content description leaves it unnamed for screen readers.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Snooze

internal object ComposableSingletonsMailReaderScreenKt24 {
    val content: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Filled.Snooze,
            contentDescription = null
        )
    }
}
