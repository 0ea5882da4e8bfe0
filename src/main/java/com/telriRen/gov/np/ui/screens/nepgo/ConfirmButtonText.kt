package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Content of the confirm dialog's confirm button: the label upper-cased, bold and red. */
@Composable
internal fun RowScope.ConfirmButtonText(confirm: String) {
    // RowScope is only needed to fit a button's content slot; the label ignores it.
    Text(confirm.uppercase(), color = Ng.red, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
}
