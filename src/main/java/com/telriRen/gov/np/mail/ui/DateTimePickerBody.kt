/*
 * Shows the time step of the scheduling dialog and turns the chosen day plus hour and minute into
 * an epoch-millisecond instant. The caller owns every state: dateMsState must already hold the
 * date-step selection, tState supplies hour and minute, and errorState is both set here and shown
 * under the picker. Confirm either passes the instant to onPick or sets an error and leaves the
 * dialog open.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.ui.theme.PaperColors

import java.util.Calendar
import java.util.TimeZone

/** Time step of the picker dialog: M3 TimePicker with cancel / confirm buttons. */
@Composable
internal fun DateTimePickerBody(
    colors: PaperColors,
    tState: TimePickerState,
    errorState: MutableState<String?>,
    onDismiss: () -> Unit,
    minMs: Long,
    onPick: (Long) -> Unit,
    dateMsState: MutableState<Long?>,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Pick a time",
            modifier = Modifier.align(Alignment.Start),
            color = colors.ink,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(16.dp))
        TimePicker(state = tState)
        // Shown only while errorState holds a message; this composable sets it but never clears
        // it.
        errorState.value?.let { msg ->
            Text(msg, color = colors.danger, fontSize = 13.sp)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel reads no picker state; it only calls onDismiss.
            TextButton(onClick = onDismiss) { Text("Cancel") }
            // Example: a date value at UTC midnight on 5 March with 14:30 picked, in a UTC-5 zone,
            // reads as day 5 in UTC and becomes 5 March 14:30 local, with seconds and milliseconds
            // zeroed.
            TextButton(
                onClick = {
                    // Compose the chosen date + time in LOCAL tz, then
                    // turn it into an instant. We extract the (year,
                    // month, day) from DatePicker's UTC selection so
                    // calendars in different zones still pick the day
                    // the user actually tapped.
                    val pickedCal =
                        Calendar
                            .getInstance(
                                TimeZone.getTimeZone("UTC"),
                            ).apply {
                                // Precondition: the date step must have stored a selection, or the
                                // non-null assertion throws when Confirm is pressed.
                                timeInMillis = dateMsState.value!!
                            }
                    val local =
                        Calendar.getInstance().apply {
                            set(
                                pickedCal.get(Calendar.YEAR),
                                pickedCal.get(Calendar.MONTH),
                                pickedCal.get(Calendar.DAY_OF_MONTH),
                                tState.hour,
                                tState.minute,
                                0,
                            )
                            set(Calendar.MILLISECOND, 0)
                        }
                    val ms = local.timeInMillis
                    if (ms < minMs) {
                        // Only instants strictly before minMs are rejected; one equal to minMs
                        // passes to onPick.
                        errorState.value = "Pick a time in the future."
                        // Leaves just this click handler, so onPick is skipped and the picker
                        // stays on screen with the error shown.
                        return@TextButton
                    }
                    onPick(ms)
                },
            ) { Text("Confirm") }
        }
    }
}
