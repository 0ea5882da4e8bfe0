package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ClipsScreenContent18() {
    // The tint uses the same Jx.live color as the "Delete" labels.
    Icon(Icons.Filled.DeleteOutline, null, tint = Jx.live)
}
