package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

// Section head for the privacy screen.

internal val lambda_1: @Composable LazyItemScope.() -> Unit = { PSection(nl("Activity", "गतिविधि")) }
