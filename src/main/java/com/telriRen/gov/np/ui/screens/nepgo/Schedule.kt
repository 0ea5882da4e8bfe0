/*
 * Builds the booking-time controls for rides and driver hires: a now/schedule switch, a date
 * dialog that leads into a time dialog, the panel shown after a scheduled booking, and the list of
 * upcoming bookings. It also prices a scheduled booking without surge and checks the lead-time
 * window. Every choice is written into the caller's WhenChoice through its mode, picking,
 * pickedDate and at fields. WhenPicker changes mode and picking, ScheduleDialogs reads picking to
 * decide which dialog to show, and each dialog writes its result back. The date window and the
 * time check share MIN_LEAD and MAX_LEAD, so a time accepted here also meets scheduleTooSoon and
 * scheduleTooFar.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)

package com.telriRen.gov.np.ui.screens.nepgo

import android.text.format.DateFormat
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerColors
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerColors
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.TimePickerLayoutType
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telriRen.gov.np.core.NepGoApi
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The shortest lead allowed before a pickup, in milliseconds: 20 × 60,000 = 1,200,000.
 * scheduleDateRange and scheduleTooSoon both use it, and the message in scheduleProblem quotes the
 * same 20 minutes.
 */
private const val MIN_LEAD = 20 * 60_000L
/**
 * The longest lead allowed, in milliseconds: 7 days = 604,800,000. It bounds the last selectable
 * date, caps the default time on that last day, and drives scheduleTooFar.
 */
private const val MAX_LEAD = 7 * 24 * 60 * 60_000L

/** Per-ride fare at a pickup instant. Surge is NOT charged on a scheduled ride. */
internal fun scheduledRideFare(o: NepGoApi.QuoteOption, q: NepGoApi.Quote, at: Long?): Double {
    // The night uplift comes from the scheduled pickup instant, not from the quote's own night
    // flag. A null pickup time never counts as night.
    val night = at != null && isNightAt(at)
    // When a breakdown exists, the fare is rebuilt from it. Otherwise the quoted fare has its
    // surge and night factors divided back out.
    val b = o.breakdown
    val d = q.distance_km
    // Example: base 50, per_km 20 and 5 km give 150, which beats a minimum of 100. A night pickup
    // makes it 150 × 1.15 = 172.5 before round5. A per_km of zero or less skips this path, even if
    // a breakdown is present.
    return if (b != null && d != null && b.per_km > 0) {
        round5(maxOf(b.base + b.per_km * d, b.minimum) * if (night) 1.15 else 1.0)
    } else {
        // Fallback example: fare 230 with surge 2.0 and a daytime quote gives 115, and a night
        // pickup gives 132.25 before round5. A surge below 1.0 is treated as 1.0, so the fare is
        // never raised by that divisor.
        round5((o.fare_npr / maxOf(q.surge, 1.0)) / (if (q.night) 1.15 else 1.0) * (if (night) 1.15 else 1.0))
    }
}

/** A driver hire at a scheduled time. Same rule, no surge; the night uplift depends on when
 *  the service runs, not the hours it lasts. */
internal fun scheduledHireFare(q: NepGoApi.Quote, hours: Int, at: Long?): Double? {
    // With no breakdown, or no positive hourly rate, the quoted fare is returned unchanged. That
    // value may be null, hence the nullable result.
    val b = q.breakdown ?: return q.fare_npr
    if (b.per_hour <= 0) return q.fare_npr
    // The uplift applies once to the whole amount and does not depend on the number of hours.
    // Example: callout 300 plus 250 × 4 hours gives 1300, and a night start makes it 1300 × 1.2 =
    // 1560 before round5.
    return round5((b.callout + b.per_hour * hours) * if (at != null && isNightAt(at)) 1.2 else 1.0)
}

/**
 * A segmented now / schedule control, plus the date → time pop-ups that fill [c].
 * The parent owns the [WhenChoice].
 */
@Composable
internal fun WhenPicker(c: WhenChoice, nowLabel: String, caption: String) {
    // Switching to "later" with no time chosen yet opens the date dialog at once. A time chosen
    // earlier is kept, so toggling back and forth doesn't force the rider to pick again.
    Segmented(
        items = listOf("now" to nowLabel, "later" to "Schedule"),
        selected = c.mode,
        onSelect = {
            if (it == "later") {
                // Mode is set before picking, so if the rider cancels the dialogs, ScheduleDialogs
                // can tell there is still no time and fall back to "now".
                c.mode = "later"
                if (c.at == null) c.picking = "date"
            } else {
                // Leaving schedule mode closes any open dialog but keeps at and pickedDate, so
                // returning to "later" shows the earlier choice.
                c.mode = "now"; c.picking = null
            }
        },
        icons = mapOf("now" to NgIcons.bolt, "later" to NgIcons.calendar),
    )

    // The time row is shown only while c.later is true. The dialogs below are outside this block,
    // so they open even while the row is animating in.
    AnimatedVisibility(
        visible = c.later,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
    ) {
        Column(Modifier.padding(top = 10.dp)) {
            // at is read once into a local so the border, label, weight and button text all
            // reflect the same value within one composition.
            val at = c.at
            // Tapping the row always restarts at the date step. The date dialog then opens on the
            // date already chosen, if there is one.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(Ng.shapeSm)
                    .background(Ng.card)
                    .border(1.dp, if (at == null) Ng.lineStrong else Ng.green, Ng.shapeSm)
                    .clickable { c.picking = "date" }
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(NgIcons.clock, null, Modifier.size(20.dp), tint = Ng.green)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Eyebrow("Pickup time")
                    Text(
                        text = at?.let { scheduleLabel(it) } ?: "Choose a date and time",
                        color = if (at == null) Ng.faint else Ng.ink,
                        fontSize = 15.sp,
                        fontWeight = if (at == null) FontWeight.Normal else FontWeight.SemiBold,
                        lineHeight = 20.sp,
                    )
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    text = if (at == null) "CHOOSE" else "CHANGE",
                    color = Ng.green,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp,
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(NgIcons.check, null, Modifier.size(14.dp), tint = Ng.green)
                Spacer(Modifier.width(6.dp))
                // The caption comes from the caller, so each screen supplies its own wording under
                // the time.
                Text(caption, color = Ng.muted, fontSize = 12.5.sp, lineHeight = 17.sp)
            }
        }
    }

    // It is placed after the visible content because the dialogs float above it. It renders
    // nothing while picking is null.
    ScheduleDialogs(c)
}

/**
 * Uses picking as a small state machine: null means no dialog, "date" shows the date dialog, and
 * "time" shows the time dialog for pickedDate. Any other value shows nothing.
 */
@Composable
private fun ScheduleDialogs(choice: WhenChoice) {
    when (choice.picking) {
        "date" -> {
            // The date dialog reopens on the last date picked in this flow. Failing that, it uses
            // the local date of the saved pickup in nptZone, and failing that, no date, so
            // rememberScheduleDateState uses the first allowed day.
            val initial = choice.pickedDate
                ?: choice.at?.let { Instant.ofEpochMilli(it).atZone(nptZone).toLocalDate() }
            // Dismissing with no saved pickup time returns the switch to "now", so schedule mode
            // is never left without a time. Picking a date stores it and moves to the time step.
            ScheduleDateDialog(
                initial = initial,
                onDismiss = {
                    choice.picking = null
                    if (choice.at == null) choice.mode = "now"
                },
                onPick = { date -> choice.pickedDate = date; choice.picking = "time" },
            )
        }
        "time" -> {
            val d = choice.pickedDate
            // A time step without a date can't build its dialog. It is sent back to the date step
            // through an effect, which avoids writing state during composition.
            if (d == null) {
                LaunchedEffect(Unit) { choice.picking = "date" }
            } else {
                // previous lets the time dialog reopen on the rider's earlier time when the same
                // date is chosen again.
                ScheduleTimeDialog(
                    date = d,
                    previous = choice.at,
                    onBack = { choice.picking = "date" },
                    onDismiss = {
                        choice.picking = null
                        if (choice.at == null) choice.mode = "now"
                    },
                    onPick = { at -> choice.at = at; choice.mode = "later"; choice.picking = null },
                )
            }
        }
    }
}

// ── The date pop-up ────────────────────────────────────────────────────────────

/**
 * The inverse of utcDate: a date becomes its UTC midnight in milliseconds, which is the form
 * DatePicker expects for the initial and displayed dates.
 */
private fun utcMs(d: LocalDate): Long = d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/** The selectable window, in Nepal days. */
internal fun scheduleDateRange(now: Long = System.currentTimeMillis()): Pair<LocalDate, LocalDate> =
    Instant.ofEpochMilli(now + MIN_LEAD).atZone(nptZone).toLocalDate() to
        Instant.ofEpochMilli(now + MAX_LEAD).atZone(nptZone).toLocalDate()

/**
 * Builds the date picker's state, limited to the schedulable days. A [date] outside them
 * falls back to the first one.
 */
@Composable
fun rememberScheduleDateState(date: LocalDate?): DatePickerState {
    // The window is computed once and remembered, so it doesn't move while the dialog stays open,
    // even across midnight.
    val (first, last) = remember { scheduleDateRange() }
    // Example: with a window of the 3rd to the 10th, a date of the 12th or a null date opens on
    // the 3rd. The 5th opens on the 5th.
    val pinned = date?.takeIf { !it.isBefore(first) && !it.isAfter(last) } ?: first
    return rememberDatePickerState(
        initialSelectedDateMillis = utcMs(pinned),
        initialDisplayedMonthMillis = utcMs(pinned),
        yearRange = first.year..last.year,
        selectableDates = object : SelectableDates {
            // DatePicker passes each day as a UTC-midnight instant. It is turned back into a date
            // so it can be compared directly with the window's dates in nptZone.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                val d = utcDate(utcTimeMillis)
                return !d.isBefore(first) && !d.isAfter(last)
            }
            // Limits the year list to the years the window covers. A window crossing New Year
            // offers both years.
            override fun isSelectableYear(year: Int): Boolean = year in first.year..last.year
        },
    )
}

/** The app's palette on the date picker. */
@Composable
fun ngDatePickerColors(): DatePickerColors = DatePickerDefaults.colors(
    containerColor = Ng.paper,
    titleContentColor = Ng.muted,
    headlineContentColor = Ng.ink,
    weekdayContentColor = Ng.muted,
    subheadContentColor = Ng.muted,
    navigationContentColor = Ng.ink,
    yearContentColor = Ng.ink,
    disabledYearContentColor = Ng.ink.copy(alpha = 0.3f),
    currentYearContentColor = Ng.green,
    selectedYearContentColor = Color.White,
    selectedYearContainerColor = Ng.ink,
    dayContentColor = Ng.ink,
    disabledDayContentColor = Ng.ink.copy(alpha = 0.28f),
    selectedDayContentColor = Color.White,
    selectedDayContainerColor = Ng.ink,
    todayContentColor = Ng.green,
    todayDateBorderColor = Ng.green,
    dividerColor = Ng.line,
)

/** The date picker with an app-matched headline, for use inside a Dialog. */
@Composable
fun ScheduleDatePicker(state: DatePickerState, modifier: Modifier = Modifier) {
    // The headline tracks the selection.
    DatePicker(
        state = state,
        modifier = modifier,
        title = {
            Box(Modifier.padding(start = 24.dp, end = 12.dp, top = 16.dp)) { Eyebrow("Pickup date") }
        },
        headline = {
            val d = state.selectedDateMillis?.let { utcDate(it) }
            Text(
                text = d?.let { DateTimeFormatter.ofPattern("EEE d MMM", Locale.US).format(it) } ?: "Choose a day",
                modifier = Modifier.padding(start = 24.dp, end = 12.dp, bottom = 10.dp),
                color = Ng.ink,
                fontFamily = Ng.serif,
                fontWeight = FontWeight.Bold,
                fontSize = 26.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        showModeToggle = true,
        colors = ngDatePickerColors(),
    )
}

/**
 * The OK button stays disabled until a day is selected. The picked value is turned back into a
 * date with utcDate, so the device's own zone never shifts it by a day.
 */
@Composable
private fun ScheduleDateDialog(initial: LocalDate?, onDismiss: () -> Unit, onPick: (LocalDate) -> Unit) {
    val state = rememberScheduleDateState(initial)
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { state.selectedDateMillis?.let { onPick(utcDate(it)) } },
                enabled = state.selectedDateMillis != null,
            ) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        colors = ngDatePickerColors(),
        shape = Ng.shape,
    ) {
        // The shared ScheduleDatePicker is used inside the dialog, so its headline follows the
        // selection as it changes.
        ScheduleDatePicker(state)
    }
}

// ── The time pop-up ────────────────────────────────────────────────────────────

private fun nptMs(date: LocalDate, h: Int, m: Int): Long =
    date.atTime(h, m).atZone(nptZone).toInstant().toEpochMilli()

/**
 * What the time picker opens on: the rider's previous pick if they're changing it, otherwise a
 * sensible default.
 */
internal fun defaultScheduleTime(date: LocalDate, previous: Long?, now: Long = System.currentTimeMillis()): LocalTime {
    // A previous pickup on the same date wins and is returned as is. A pickup on another date is
    // ignored, so the default rules below apply.
    previous?.let { old ->
        val d = Instant.ofEpochMilli(old).atZone(nptZone)
        if (d.toLocalDate() == date) return d.toLocalTime()
    }
    // The default starts 30 minutes from now, which leaves room above the 20-minute minimum once
    // rounding is applied.
    val zoned = Instant.ofEpochMilli(now + 30 * 60_000L).atZone(nptZone)
    val base = if (zoned.toLocalDate() == date) {
        // Rounds up to the next multiple of 5. Example: 10:37 becomes (41 / 5) × 5 = 40, so 10:40.
        // 10:58 becomes 60, so the hour rolls over to 11:00.
        val rounded = ((zoned.minute + 4) / 5) * 5
        // After 23:55 the result stays on this date at 23:59 instead of rolling over to 00:00.
        zoned.toLocalTime().let { if (rounded >= 60 && it.hour == 23) LocalTime.of(23, 59) else if (rounded >= 60) it.withMinute(0).plusHours(1) else it.withMinute(rounded) }
    } else if (Instant.ofEpochMilli(now + MIN_LEAD).atZone(nptZone).toLocalDate() == date) {
        // Near midnight the half hour ahead falls on the next day while the first allowed day is
        // still today: it opens at its last minute, as 9:00 has already passed.
        LocalTime.of(23, 59)
    } else {
        // Any day other than the one 30 minutes from now opens at 9:00.
        LocalTime.of(9, 0)
    }
    val cap = Instant.ofEpochMilli(now + MAX_LEAD).atZone(nptZone)
    // On the window's last day, a default later than the cap moves back to the cap time, with
    // minutes rounded down to a multiple of 5. Example: a cap of 14:23 gives 14:20.
    val clamped = if (cap.toLocalDate() == date && base.isAfter(cap.toLocalTime())) cap.toLocalTime().withMinute((cap.minute / 5) * 5) else base
    // Seconds and nanoseconds are cleared because zoned.toLocalTime() kept them through
    // withMinute.
    return clamped.withSecond(0).withNano(0)
}

/** Time picker colours in the app's palette. */
@Composable
fun ngTimePickerColors(): TimePickerColors {
    // The dial and the unselected time fields share one fixed background colour. Everything else
    // comes from the app palette.
    val green = Ng.green
    return TimePickerDefaults.colors(
        clockDialColor = Color(0xFFECE8DF),
        clockDialSelectedContentColor = Color.White,
        clockDialUnselectedContentColor = Ng.ink,
        selectorColor = Ng.ink,
        containerColor = Ng.paper,
        periodSelectorBorderColor = Ng.lineStrong,
        periodSelectorSelectedContainerColor = Ng.ink,
        periodSelectorUnselectedContainerColor = Color.Transparent,
        periodSelectorSelectedContentColor = Color.White,
        periodSelectorUnselectedContentColor = Ng.ink,
        timeSelectorSelectedContainerColor = Ng.greenTint,
        timeSelectorUnselectedContainerColor = Color(0xFFECE8DF),
        timeSelectorSelectedContentColor = green,
        timeSelectorUnselectedContentColor = Ng.ink,
    )
}

/** The scheduling rule as a message, or null when the time is fine. */
internal fun scheduleProblem(ms: Long, now: Long = System.currentTimeMillis()): String? = when {
    // The too-soon check runs first, so a time that fails both checks reports being too soon. A
    // pickup exactly 20 minutes ahead passes, because scheduleTooSoon uses a strict comparison.
    scheduleTooSoon(ms, now) -> "Choose a time at least 20 minutes from now."
    scheduleTooFar(ms, now) -> "You can schedule up to 7 days ahead."
    else -> null
}

/** The time step: the day the rider picked and the time for it. */
@Composable
fun ScheduleTimeSheet(
    date: LocalDate,
    state: TimePickerState,
    dial: Boolean,
    problem: String?,
    onToggleDial: () -> Unit,
    onBack: () -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
        // The sheet draws nothing of its own outside this column. ScheduleTimeDialog supplies the
        // dialog surface.
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Eyebrow("Pickup time")
                    SerifTitle(
                        DateTimeFormatter.ofPattern("EEEE d MMM", Locale.US).format(date),
                        size = 21.sp,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The icon shows the mode you would switch to: a keyboard while the dial is
                // showing, and a clock while typing.
                RoundIcon(
                    icon = if (dial) NgIcons.keyboard else NgIcons.clock,
                    label = if (dial) "Type the time" else "Use the clock dial",
                    bg = Ng.card,
                    size = 40.dp,
                    onClick = onToggleDial,
                )
            }
            Spacer(Modifier.height(18.dp))
            // The clock dial or the keyboard, switched by the icon above.
            if (dial) TimePicker(state = state, colors = ngTimePickerColors(), layoutType = TimePickerLayoutType.Vertical)
            else TimeInput(state = state, colors = ngTimePickerColors())

            // The problem message replaces the usual hint in the same spot and turns red, so the
            // layout doesn't jump.
            Text(
                text = problem ?: "Nepal time. Drivers are matched 15 minutes before.",
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                color = if (problem != null) Ng.red else Ng.muted,
                fontSize = 12.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp,
            )

            Spacer(Modifier.height(12.dp))
            // FlowRow lets the three buttons wrap onto a second line on narrow widths instead of
            // being squeezed.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
            ) {
                TextButton(onClick = onBack) { Text("Back") }
                TextButton(onClick = onCancel) { Text("Cancel") }
                // Set time is disabled while problem is non-null, so onConfirm only fires for a
                // time inside the window at the last check.
                TextButton(onClick = onConfirm, enabled = problem == null) {
                    Text("Set time")
                }
            }
        }
}

/**
 * Turns the picker's hour and minute on the given date into an instant in nptZone and checks it
 * against the lead rules again on each tick. Confirming sends that same instant to onPick.
 */
@Composable
private fun ScheduleTimeDialog(
    date: LocalDate,
    previous: Long?,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
    onPick: (Long) -> Unit,
) {
    val context = LocalContext.current
    // The default is keyed on date, but rememberTimePickerState only reads it when its state is
    // first created.
    val initial = remember(date) { defaultScheduleTime(date, previous) }
    // The 12- or 24-hour setting follows the device. The hour and minute that come out are 24-hour
    // values either way, which nptMs needs.
    val state = rememberTimePickerState(
        initialHour = initial.hour,
        initialMinute = initial.minute,
        is24Hour = DateFormat.is24HourFormat(context),
    )
    // The dial shows first. The choice lasts only while this dialog stays in composition.
    var dial by remember { mutableStateOf(true) }
    // Ticks while the dialog is open, so the rule is rechecked as time passes.
    val now = rememberNow(10_000)
    // Recomputed on every recomposition from the picker's current hour and minute, so the check
    // and the confirmed value always match what is on screen.
    val chosen = nptMs(date, state.hour, state.minute)

    // Turning off the platform width lets the Surface set its own width, up to 440dp with 16dp
    // around it.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.padding(16.dp).widthIn(max = 440.dp).fillMaxWidth(),
            shape = Ng.shape,
            color = Ng.paper,
            contentColor = Ng.ink,
        ) {
            ScheduleTimeSheet(
                date = date,
                state = state,
                dial = dial,
                problem = scheduleProblem(chosen, now),
                onToggleDial = { dial = !dial },
                onBack = onBack,
                onCancel = onDismiss,
                onConfirm = { onPick(chosen) },
            )
        }
    }
}

/**
 * A booking the server accepted, shown until it fires.
 */
@Composable
fun ScheduledPanel(t: NepGoApi.TripView, optimisticMs: Long?, onDone: () -> Unit, onCancelled: () -> Unit) {
    // This scope belongs to the panel, so a cancel that is still running ends when the panel
    // leaves composition.
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf(false) }
    // Any kind other than "driver_hire" is shown as a ride.
    val hire = t.kind == "driver_hire"
    // The server's time first, else the one the rider just picked.
    val whenMs = t.scheduled_for_ms ?: optimisticMs

    // The header shows the server's fare estimate and payment method. Any pay_method other than
    // "qr" reads as cash.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(64.dp).clip(CircleShape).background(Ng.greenTint), contentAlignment = Alignment.Center) {
            Icon(NgIcons.calendar, null, Modifier.size(30.dp), tint = Ng.green)
        }
        Spacer(Modifier.height(10.dp))
        SerifTitle(if (hire) "Driver hire scheduled" else "Ride scheduled", size = 24.sp)
        Spacer(Modifier.height(2.dp))
        // The amount is the trip's fare_estimate_npr, not one computed by scheduledRideFare.
        Text(money(t.fare_estimate_npr), color = Ng.ink, fontSize = 40.sp, fontWeight = FontWeight.Bold, fontFamily = Ng.serif)
        Body(
            text = if (t.pay_method == "qr") "Pay your driver by QR" else "Pay your driver in cash",
            modifier = Modifier.padding(top = 2.dp),
        )
    }

    Spacer(Modifier.height(16.dp))
    NgCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(40.dp).clip(Ng.shapeSm).background(Ng.paper),
                contentAlignment = Alignment.Center,
            ) {
                Icon(NgIcons.clock, null, Modifier.size(21.dp), tint = Ng.green)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Eyebrow("Pickup")
                // Shows a placeholder only when neither the server nor the rider's pick gave a
                // time.
                Text(
                    whenMs?.let { scheduleLabel(it) } ?: "Time to be confirmed",
                    color = Ng.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Ng.serif,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = Ng.line)
        Spacer(Modifier.height(12.dp))
        RouteLines(
            pickup = t.pickup.label,
            drop = when {
                // For a hire, the drop label "As directed" is turned into null, so no drop line
                // text is passed. A ride always gets some label.
                hire -> t.drop.label?.takeIf { it != "As directed" }
                else -> t.drop.label ?: "Destination"
            },
        )
        Spacer(Modifier.height(12.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            val pill = Modifier.clip(Ng.shapeSm).background(Ng.paper).padding(horizontal = 8.dp, vertical = 4.dp)
            Text(if (hire) "DRIVER HIRE" else "RIDE", pill, color = Ng.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(if (t.pay_method == "qr") "QR" else "CASH", pill, color = Ng.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }

    Spacer(Modifier.height(12.dp))
    InfoNote(
        text = "We start matching a driver 15 minutes before and notify you when one accepts.",
        icon = NgIcons.clock,
    )
    ErrorNote(err)
    Spacer(Modifier.height(16.dp))
    // Done only calls onDone. It doesn't change or cancel the booking.
    InkButton(text = "Done", icon = NgIcons.check, onClick = onDone)
    Spacer(Modifier.height(10.dp))
    // The cancel button first asks for confirmation, and it shows the busy state while the cancel
    // is running.
    GhostButton(
        text = if (hire) "Cancel hire" else "Cancel ride",
        color = Ng.red,
        loading = busy,
        modifier = Modifier.fillMaxWidth(),
        onClick = { confirm = true },
    )

    // Confirming closes the dialog, sets busy and clears any earlier error before the call, so a
    // second tap can't stack dialogs.
    if (confirm) {
        ConfirmDialog(
            title = if (hire) "Cancel this driver hire?" else "Cancel this scheduled ride?",
            body = whenMs?.let { "Pickup ${scheduleLabel(it)} will be cancelled." } ?: "This booking will be cancelled.",
            confirm = if (hire) "Cancel hire" else "Cancel ride",
            onDismiss = { confirm = false },
            onConfirm = {
                confirm = false; busy = true; err = null
                scope.launch {
                    // The booking is cancelled on the server first; a failure there or in onCancelled
                    // shows as the error. busy is cleared after success and after failure alike.
                    runCatching { NepGoApi.cancel(t.id, "rider cancelled scheduled trip"); onCancelled() }
                        .onFailure { err = it.message ?: "Couldn't cancel this." }
                        .also { busy = false }
                }
            },
        )
    }
}

// ── Upcoming, on the rider's Ride history ─────────────────────────────────────

/** The rider's scheduled bookings of one kind, soonest first. */
internal fun upcomingOf(rows: List<NepGoApi.HistoryRow>?, kind: String): List<NepGoApi.HistoryRow> =
    (rows.orEmpty())
        .filter { it.isScheduled && it.role == "rider" && (it.kind == "driver_hire") == (kind == "driver_hire") }
        .sortedBy { it.scheduled_for_ms ?: Long.MAX_VALUE }

/** The pinned card. Renders nothing when there's nothing upcoming. */
@Composable
fun UpcomingSection(rows: List<NepGoApi.HistoryRow>?, kind: String, onChanged: () -> Unit) {
    // rows may be null, and that is treated the same as an empty list.
    val upcoming = upcomingOf(rows, kind)
    // The header and card appear only when there is at least one upcoming booking, so nothing
    // empty is pinned.
    if (upcoming.isEmpty()) return

    SectionHeader("Upcoming")
    NgCard(padding = 0.dp) {
        // Dividers go between rows only, never above the first one.
        upcoming.forEachIndexed { i, row ->
            if (i > 0) HorizontalDivider(color = Ng.line)
            UpcomingRow(row, onChanged)
        }
    }
}

/**
 * Each row keeps its own confirm, busy and error state, so cancelling one booking doesn't block
 * the others. The filtering in upcomingOf decides which bookings get a row.
 */
@Composable
private fun UpcomingRow(row: NepGoApi.HistoryRow, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    var confirm by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // The filter in upcomingOf matches only on whether kind is "driver_hire". Example: asking for
    // "ride" keeps every scheduled rider row whose kind isn't "driver_hire".
    val hire = row.kind == "driver_hire"
    // Rows are sorted with a missing time placed last, and such a row shows the word "Scheduled"
    // instead of a time.
    val whenLabel = row.scheduled_for_ms?.let { scheduleLabel(it) } ?: "Scheduled"

    Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 12.dp, end = 6.dp, bottom = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(38.dp).clip(Ng.shapeSm).background(Ng.greenTint),
                contentAlignment = Alignment.Center,
            ) {
                Icon(NgIcons.forRideClass(row.vehicle_class), null, Modifier.size(20.dp), tint = Ng.green)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(whenLabel, color = Ng.ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
                // Hours are truncated toward zero for display, so 2.5 shows as 2 h. A missing
                // value shows 0 h.
                Text(
                    text = if (hire) "Driver hire · ${row.hours?.toInt() ?: 0} h" else (row.drop_label ?: row.class_label),
                    color = Ng.muted,
                    fontSize = 12.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only the text before the first " ·" in class_label is shown. A label without it
                // is shown whole.
                Text(
                    text = "${money(row.fare_npr)}" + if (!hire) "  ·  ${row.class_label.substringBefore(" ·")}" else "",
                    color = Ng.ink,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.width(4.dp))
            Box(
                Modifier
                    .heightIn(min = 40.dp)
                    .clip(Ng.shapeSm)
                    .clickable(enabled = !busy) { confirm = true }
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (busy) CircularProgressIndicator(Modifier.size(16.dp), color = Ng.red, strokeWidth = 2.dp)
                else Text("CANCEL", color = Ng.red, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
            }
        }
        // The 50dp start padding lines the error up with the text column, past the 38dp icon box
        // and the 12dp gap.
        err?.let { Text(it, color = Ng.red, fontSize = 12.5.sp, modifier = Modifier.padding(start = 50.dp, top = 6.dp)) }
    }

    // onChanged is wrapped the same way as in ScheduledPanel. Only exceptions it throws directly
    // become the row's error text, and busy is cleared either way.
    if (confirm) {
        ConfirmDialog(
            title = if (hire) "Cancel this driver hire?" else "Cancel this scheduled ride?",
            body = "Pickup $whenLabel will be cancelled.",
            confirm = if (hire) "Cancel hire" else "Cancel ride",
            onDismiss = { confirm = false },
            onConfirm = {
                confirm = false; busy = true; err = null
                scope.launch {
                    // The booking is cancelled on the server, then onChanged reloads the list. After
                    // that busy goes back to false; if the row is still present, the cancel button
                    // shows again.
                    runCatching { NepGoApi.cancel(row.id, "rider cancelled scheduled trip"); onChanged() }
                        .onFailure { err = it.message ?: "Couldn't cancel this." }
                        .also { busy = false }
                }
            },
        )
    }
}

/** Whether a pickup at [at] is less than [MIN_LEAD] after [now]. */
internal fun scheduleTooSoon(at: Long, now: Long = System.currentTimeMillis()): Boolean =
    at < now + MIN_LEAD

/** Whether a pickup at [at] is more than [MAX_LEAD] after [now]. */
internal fun scheduleTooFar(at: Long, now: Long = System.currentTimeMillis()): Boolean =
    at > now + MAX_LEAD
