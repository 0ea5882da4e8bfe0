/*
 * Holds one composable lambda, stored once in an object, that draws the filled archive icon with
 * the description "Archive", giving screen readers a name for it.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive

internal object ComposableSingletonsMailReaderScreenKt21 {
    val content: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Filled.Archive,
            contentDescription = "Archive"
        )
    }
}
