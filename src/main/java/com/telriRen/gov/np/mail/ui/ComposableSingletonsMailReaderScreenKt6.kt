/*
 * Holds one composable lambda, stored once in an object, that draws the filled inbox icon; its
 * null content description leaves it unnamed for screen readers.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox

internal object ComposableSingletonsMailReaderScreenKt6 {
    val content: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Filled.Inbox,
            contentDescription = null
        )
    }
}
