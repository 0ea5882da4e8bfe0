package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A class that represents the title that appears on the top of the Material 3 Date dialog */

internal class NgDateDialogTitle(
    private val title: String,
) {
    @Composable
    operator fun invoke() {
        // The title is always uppercased, whatever casing the caller passes; its 24dp start
        // padding matches the value text below.
        Text(
            title.uppercase(), modifier = Modifier.padding( start = 24.dp, top = 18.dp, end = 12.dp), color = Ng.muted,
            fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp,
        )
    }
}
