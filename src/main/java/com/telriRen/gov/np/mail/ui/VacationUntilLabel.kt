/*
 * Shows the vacation end as "Until" plus the date in the caller's format, or "End: never" when no
 * end time is set. Text is 13sp and kept to one line.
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
internal fun RowScope.VacationUntilLabel(vacation: MailVacation, format: SimpleDateFormat) {
    Text(
        vacation.toMs?.let { "Until ${format.format(Date(it))}" } ?: "End: never",
        fontSize = 13.sp,
        maxLines = 1,
    )
}
