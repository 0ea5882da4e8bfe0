package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ClipsScreenContent19() {
    // This is plain question text that inherits color and style from the surrounding content.
    Text("Why am I seeing this?")
}
