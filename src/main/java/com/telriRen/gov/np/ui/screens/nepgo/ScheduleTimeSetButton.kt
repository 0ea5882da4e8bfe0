/*
 * Renders the SET TIME label, green when problem is null and faint otherwise; the problem string
 * changes nothing but the colour.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.ScheduleTimeSetButton(problem: String?) {
    Text(
        "SET TIME",
        color = if (problem == null) Ng.green else Ng.faint,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.2.sp,
    )
}
