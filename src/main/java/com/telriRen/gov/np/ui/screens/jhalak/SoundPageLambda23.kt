package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Grid item shown when no videos use the sound
internal fun emptyMessage(): @Composable (LazyGridItemScope.() -> Unit) = {
    Text(
        "No videos use this sound yet. Be the first.",
        color = Jx.onDark2,
        fontSize = 14.sp,
        modifier = Modifier.padding(24.dp),
    )
}
