/*
 * Shows a small 12sp text label with the caption "This instalment", in the ink colour of the
 * palette passed in.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

/**
 * Private at top level, so only code in this same file can compose it.
 */
@Composable
private fun InstalmentLabel(p: PaperColors) =
    Text(nl("This instalment", "यो किस्ता", "यह किस्त"), color = p.ink, fontSize = 12.sp)
