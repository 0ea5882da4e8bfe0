/*
 * Supplies the delete text for an entry row's buttons in the palette's danger colour; it can only
 * be called within a Row.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
fun RowScope.entryRowDeleteLabel(p: PaperColors) =
    Text(nl("Delete", "मेटाउनुहोस्"), color = p.danger)
