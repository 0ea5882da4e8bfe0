/*
 * Builds the label for the date filter chip from optional after and before epoch-millisecond
 * bounds. When neither bound is set, it shows plain "Date".
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import java.text.SimpleDateFormat
import java.util.Date

@Composable
private fun MailSearchDateLabel(
    df: SimpleDateFormat,
    afterState: androidx.compose.runtime.MutableState<Long?>,
    beforeState: androidx.compose.runtime.MutableState<Long?>,
) {
    val a = afterState.value
    val b = beforeState.value
    val label = when {
        // The range end is drawn from b - 1, so an exclusive bound that falls on a day's first
        // millisecond is shown as the previous day.
        a != null && b != null -> "${df.format(Date(a))} - ${df.format(Date(b - 1))}"
        a != null -> "After ${df.format(Date(a))}"
        // With only a before bound, b is formatted without that one-millisecond step back.
        b != null -> "Before ${df.format(Date(b))}"
        else -> "Date"
    }
    Text(label)
}
