/*
 * Renders a month as a Sunday-first grid of 42 day cells, each tinted by its share of the busiest
 * day's count. CalendarHeatmap gets the dates from monthWeeks and looks up each day's count by its
 * local-midnight millis from startOfDayMs. It then passes that count, the shared maxCount and the
 * flags from isSameMonth and isSameDay to DayCell. A tap hands onSelect the day truncated to local
 * midnight. All day math uses the default Calendar instance, so map keys must be built in the same
 * time zone.
 */
package com.telriRen.gov.np.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.Date

/**
 * CalendarHeatmap
 * - Displays a month's calendar grid (Sun–Sat) as weeks
 * - Shades each day's cell by how many items/events occur on that date
 * - Highlights the selected day and today
 *
 * @param monthAnchor any Date within the month to render
 * @param countByDayLocal map of startOfDayMillis -> count (only non-zero entries required)
 */
@Composable
fun CalendarHeatmap(
    monthAnchor: Date,
    selectedDay: Date,
    today: Date = Date(),
    countByDayLocal: Map<Long, Int>,
    onSelect: (Date) -> Unit,
    modifier: Modifier = Modifier
) {
    val trackColor = Color(0xFF2A2724)

    // Build the month grid (6 weeks x 7 days)
    val weeks = monthWeeks(monthAnchor)
    // Coerced to at least 1 so that count/max in DayCell never divides by zero when the map is
    // empty or holds only zeros; for example, values {2, 5} give 5.
    val maxCount = (countByDayLocal.values.maxOrNull() ?: 0).coerceAtLeast(1)
    Calendar.getInstance()

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(trackColor.copy(alpha = 0.45f))
            .padding(12.dp)
    ) {
        // Day-of-week header (Sun..Sat)
        val days = listOf("S", "M", "T", "W", "T", "F", "S")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            days.forEach { d ->
                Text(
                    text = d,
                    color = Color(0xFF7A7770),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center
                )
            }
        }

        // One row per week
        weeks.forEach { weekDates ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                weekDates.forEach { day ->
                    val key = startOfDayMs(day)
                    // Days missing from the map render as zero. Keys must equal startOfDayMs of
                    // the day exactly, so a key that differs by any millis is not found.
                    val count = countByDayLocal[key] ?: 0
                    // Out-of-month cells still get onClick. The selected and today flags ignore
                    // the month, so they also apply to the leading and trailing days.
                    DayCell(
                        date = day,
                        count = count,
                        max = maxCount,
                        inMonth = isSameMonth(day, monthAnchor),
                        selected = isSameDay(day, selectedDay),
                        isToday = isSameDay(day, today),
                        onClick = { onSelect(startOfDay(day)) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

@Composable
private fun DayCell(
    date: Date,
    count: Int,
    max: Int,
    inMonth: Boolean,
    selected: Boolean,
    isToday: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Normalize intensity 0..1
    val alpha = (count.toFloat() / max.toFloat()).coerceIn(0f, 1f)
    val accent = Color(0xFF8B0000)
    // Intensity maps count/max into an alpha from 0.18 to 0.80. For example, count 2 of max 5
    // gives 0.4, and the alpha is 0.18 + 0.62 * 0.4 = 0.428. Zero-count days use the dim track
    // tint instead.
    val dayBg = when {
        !inMonth -> Color.Transparent // out-of-month cells invisible
        count == 0 -> Color(0xFF2A2724).copy(alpha = 0.35f)
        else -> accent.copy(alpha = 0.18f + 0.62f * alpha)  // grows with count
    }
    // Order matters here: out-of-month dimming wins over selection, today and count.
    val textColor = when {
        !inMonth -> Color(0xFF7A7770).copy(alpha = 0.5f)
        selected -> Color(0xFFF0EDE8)
        isToday -> Color(0xFFF0EDE8)
        count > 0 -> Color(0xFFF0EDE8)
        else -> Color(0xFFB0ACA5)
    }

    val cal = Calendar.getInstance().apply { timeInMillis = date.time }
    val dayNum = cal.get(Calendar.DAY_OF_MONTH).toString()

    Box(
        modifier = modifier
            .size(34.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(dayBg)
            .then(
                when {
                    // The selected border takes precedence over the today border, so a selected
                    // today shows only the light border.
                    selected -> Modifier.border(1.5.dp, Color(0xFFF0EDE8), RoundedCornerShape(8.dp))
                    isToday -> Modifier.border(1.dp, accent, RoundedCornerShape(8.dp))
                    else -> Modifier
                }
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = dayNum,
            color = textColor,
            fontSize = 12.sp,
            fontWeight = if (isToday || selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

// ---------- helpers ----------

/** Six rows starting with Sunday. */
private fun monthWeeks(anchor: Date): List<List<Date>> {
    val cal = Calendar.getInstance().apply { time = anchor }
    // Cloning moves a copy to the 1st of the month and leaves the anchor calendar unchanged.
    val first = (cal.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }
    // rewind to previous Sunday
    val firstSundayOffset = (first.get(Calendar.DAY_OF_WEEK) + 6) % 7
    val calTravel = (first.clone() as Calendar).apply {
        add(Calendar.DAY_OF_MONTH, -firstSundayOffset)
    }

    val weeks = mutableListOf<List<Date>>()
    // The grid always holds 42 dates. At most 6 leading days plus 31 days fit in 37, so six rows
    // cover any month, and the remaining cells are filled from the next month.
    repeat(6) {
        val row = mutableListOf<Date>()
        repeat(7) {
            // Calendar.getTime returns a fresh Date on each call, so later add calls do not change
            // entries already stored.
            row.add(calTravel.time)
            calTravel.add(Calendar.DAY_OF_MONTH, 1)
        }
        weeks.add(row)
    }
    return weeks
}

/**
 * Truncates to midnight in the default time zone. The result is used both for the map keys and for
 * the Date given to onSelect.
 */
private fun startOfDay(d: Date): Date =
    Calendar.getInstance().apply {
        time = d
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.time

private fun startOfDayMs(d: Date): Long =
    startOfDay(d).time

/**
 * Compares calendar fields, so any two times within the same local day match.
 */
private fun isSameDay(a: Date, b: Date): Boolean {
    val ca = Calendar.getInstance().apply { time = a }
    val cb = Calendar.getInstance().apply { time = b }
    return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
            ca.get(Calendar.MONTH) == cb.get(Calendar.MONTH) &&
            ca.get(Calendar.DAY_OF_MONTH) == cb.get(Calendar.DAY_OF_MONTH)
}

private fun isSameMonth(a: Date, b: Date): Boolean {
    val ca = Calendar.getInstance().apply { time = a }
    val cb = Calendar.getInstance().apply { time = b }
    return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
            ca.get(Calendar.MONTH) == cb.get(Calendar.MONTH)
}
