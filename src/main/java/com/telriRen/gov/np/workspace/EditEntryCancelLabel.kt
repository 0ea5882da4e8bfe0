/*
 * Supplies the cancel text for a dialog's button row in the palette's secondary ink; the RowScope
 * receiver means it can only be called inside a Row.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
fun RowScope.editEntryCancelLabel(p: PaperColors) = Text(nl("Cancel", "रद्द"), color = p.ink2)
