package com.telriRen.gov.np.mail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * "Mailboxes" is the spoken description, since the icon itself shows no text.
 */
@Composable
internal fun ComposableSingletonsMailListScreenKt.`lambda-3`() {
    Icon(Icons.Filled.Menu, "Mailboxes")
}
