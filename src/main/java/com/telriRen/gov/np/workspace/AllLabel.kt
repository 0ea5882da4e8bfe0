/*
 * Renders the small 12sp "All" caption in the palette's ink colour, passing English and Nepali
 * wording to nl.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
fun allLabel(p: PaperColors) = Text(nl("All", "सबै"), color = p.ink, fontSize = 12.sp)
