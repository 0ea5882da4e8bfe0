/*
 * Holds one composable lambda, stored once in an object, that draws the filled vertical three-dot
 * icon with the description "More" for screen readers.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert

internal object ComposableSingletonsMailReaderScreenKt22 {
    val content: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = "More"
        )
    }
}
