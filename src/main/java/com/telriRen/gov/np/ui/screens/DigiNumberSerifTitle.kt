package com.telriRen.gov.np.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Sheet title, set in the serif family.
@Composable
internal fun DigiNumberSerifTitle() {
    // Only fontFamily is set; size and weight come from the ambient text style.
    Text(
        "Pick a new number",
        color = Dn.ink,
        fontFamily = com.telriRen.gov.np.ui.screens.Dn.serif,
    )
}
