/*
 * Holds one composable lambda, stored once in an object, that draws the filled move-file icon; its
 * null content description leaves it unnamed for screen readers.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DriveFileMove

internal object ComposableSingletonsMailReaderScreenKt3 {
    val content: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Filled.DriveFileMove,
            contentDescription = null
        )
    }
}
