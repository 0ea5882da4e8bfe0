package com.telriRen.gov.np.ui.screens.hub

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// A 24dp gap item in the hub's list.
private val lambda1: @Composable() (LazyItemScope.() -> Unit) = {
    Spacer(modifier = Modifier.height(24.dp))
}
