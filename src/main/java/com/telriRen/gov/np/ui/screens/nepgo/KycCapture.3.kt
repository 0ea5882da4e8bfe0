/*
 * Lets the user pick a calendar date limited to an inclusive min–max window, and shows a chosen
 * date in a tappable field. Dates move to and from the picker as UTC-midnight epoch milliseconds
 * through the two helpers, so a picked cell maps back to the same calendar day in any device time
 * zone. NgDateDialog reports a date only through onPick, when OK is pressed with a selection.
 * DateField only displays an ISO string and forwards taps, so the caller owns the date state and
 * decides when the dialog is shown.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

// Start of the given day in UTC, as epoch milliseconds.
private fun utcMs(d: LocalDate): Long = d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

// UTC calendar date of the given epoch milliseconds.
internal fun utcDate(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NgDateDialog(
    title: String,
    date: LocalDate?,
    min: LocalDate,
    max: LocalDate,
    inputMode: Boolean = false,
    onDismiss: () -> Unit,
    onPick: (LocalDate) -> Unit
) {
    // A preset outside the window is dropped, so the picker opens with nothing selected instead of
    // selecting a disabled day; a null date gives the same result.
    val initial = date?.takeIf { !it.isBefore(min) && !it.isAfter(max) }
    // With no valid preset, input mode opens on the month of max and picker mode on the month of
    // min. The state is remembered, so arguments that change after the first composition do not
    // reset it.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initial?.let { utcMs(it) },
        initialDisplayedMonthMillis = utcMs(initial ?: if (inputMode) max else min),
        yearRange = min.year..max.year,
        initialDisplayMode = if (inputMode) DisplayMode.Input else DisplayMode.Picker,
        selectableDates = object : SelectableDates {
            // Both bounds are inclusive, so min and max themselves can be selected.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                // The picker passes UTC milliseconds, and reading them in UTC gives back the exact
                // day the cell shows.
                val d = utcDate(utcTimeMillis)
                return !d.isBefore(min) && !d.isAfter(max)
            }

            // Matches yearRange, so the year list offers the same years as the date bounds.
            override fun isSelectableYear(year: Int): Boolean = year in min.year..max.year
        }
    )
    // These colors style the dialog container; the DatePicker inside gets its own
    // ngDatePickerColors() call.
    val colors = ngDatePickerColors()
    // OK only calls onPick and does not close anything itself, so the caller must hide the dialog
    // in onPick; Cancel and outside taps go to onDismiss.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { state.selectedDateMillis?.let { onPick(utcDate(it)) } },
                enabled = state.selectedDateMillis != null
            ) {
                // The label turns faint while OK is disabled, matching the enabled check above.
                Text(
                    "OK",
                    color = if (state.selectedDateMillis != null) Ng.ink else Ng.faint
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        shape = Ng.shape,
        colors = colors,
        content = {
            DatePicker(
                state = state,
                title = {
                    Text(
                        title,
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                        color = Ng.muted
                    )
                },
                headline = {
                    Text(
                        state.selectedDateMillis?.let { prettyIso(utcDate(it).toString()) } ?: "Select date",
                        modifier = Modifier.padding(
                            start = 24.dp,
                            end = 12.dp,
                            top = 16.dp,
                            bottom = 12.dp
                        ),
                        color = Ng.ink
                    )
                },
                showModeToggle = true,
                colors = ngDatePickerColors()
            )
        }
    )
}

@Composable
fun DateField(
    label: String,
    iso: String,
    placeholder: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Column(modifier) {
        Eyebrow(label)
        Spacer(Modifier.height(6.dp))
        // Clipping before the background keeps the fill inside the rounded shape, and clickable
        // comes before padding so the whole row, padding included, is the tap target.
        Row(
            Modifier.fillMaxWidth()
                .clip(Ng.shapeSm)
                .background(Ng.card)
                .border(1.dp, Ng.lineStrong, Ng.shapeSm)
                .clickable(onClickLabel = "Choose $label", onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has a null description, so screen readers skip it and the row's click label
            // describes the action.
            Icon(NgIcons.calendar, null, Modifier.size(18.dp), tint = Ng.muted)
            Spacer(Modifier.width(10.dp))
            // A blank iso becomes null before prettyIso, so the placeholder is shown in the faint
            // color; a non-blank value is shown in ink, falling back to the placeholder if
            // prettyIso returns null.
            Text(
                prettyIso(iso.ifBlank { null }) ?: placeholder,
                Modifier.weight(1f),
                color = if (iso.isBlank()) Ng.faint else Ng.ink,
                fontSize = 15.sp
            )
        }
    }
}
