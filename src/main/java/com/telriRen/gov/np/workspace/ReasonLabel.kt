package com.telriRen.gov.np.workspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl

/** Optional or required "reason" label. */
@Composable
internal fun ReasonLabel(required: Boolean) =
    Text(
        if (required) nl("Reason", "कारण", "कारण")
        else nl("Reason (optional)", "कारण (ऐच्छिक)", "कारण (वैकल्पिक)"),
    )
