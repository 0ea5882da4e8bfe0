/*
 * Shows the vacation start as "From" plus the date in the caller's format, or "Start: now" when no
 * start time is set. Text is 13sp and kept to one line.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.mail.MailVacation
import java.text.SimpleDateFormat
import java.util.Date

@Composable
internal fun RowScope.VacationFromLabel(vacation: MailVacation, format: SimpleDateFormat) {
    Text(
        vacation.fromMs?.let { "From ${format.format(Date(it))}" } ?: "Start: now",
        fontSize = 13.sp,
        maxLines = 1,
    )
}
