/*
 * Shared Compose building blocks and helpers for the workspace add-on screens. They cover
 * bilingual add-on names and descriptions, string-keyed tone colors, cards and headers, month
 * navigation, loading, error and empty states, themed chips, fields and buttons, and date
 * handling. Every composable reads its colors from paper() on each composition, so it follows the
 * current light or dark palette. An add-on key reaches its colors through toneOfAddon, then tone,
 * then ToneIcon or AddonHeader. Dates move between ISO strings and date-picker millis at UTC
 * midnight, while due and edited stamps are formatted at the Stats.NEPAL offset.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors
import com.telriRen.gov.np.ui.theme.paper
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

// Per-add-on names and descriptions, English and Nepali.
internal val ADDON_NAMES: Map<String, Pair<String, String>> = mapOf(
    "expenses" to ("Expenses tracker" to "खर्च ट्र्याकर"),
    "income" to ("Income tracker" to "आम्दानी ट्र्याकर"),
    "budget" to ("Budget" to "बजेट"),
    "summary" to ("Summary" to "सारांश"),
    "tasks" to ("Tasks" to "कार्यहरू"),
    "loans" to ("Lending & borrowing" to "सापटी लेनदेन")
)

/**
 * Keyed like ADDON_NAMES, with English first and Nepali second in each pair, and read only through
 * addonDesc.
 */
internal val ADDON_DESCS: Map<String, Pair<String, String>> = mapOf(
    "expenses" to ("Quick-add spending, charts, filters, CSV" to
        "छिटो खर्च, चार्ट, फिल्टर, CSV"),
    "income" to ("Money in, and savings for the month" to
        "आम्दानी र महिनाको बचत"),
    "budget" to ("Monthly limits per category with progress" to
        "श्रेणीअनुसार मासिक सीमा र प्रगति"),
    "summary" to ("Spent, earned, saved and top category" to
        "खर्च, आम्दानी, बचत र मुख्य श्रेणी"),
    "tasks" to ("List or board with due dates" to "म्यादसहित सूची वा बोर्ड"),
    "loans" to ("Money you lent or borrowed, with due dates" to
        "दिएको वा लिएको पैसा, तिर्ने मितिसहित")
)

/**
 * Returns the localized display name for an add-on key; a key missing from ADDON_NAMES comes back
 * unchanged as its own name.
 */
internal fun addonName(a: String): String {
    if (a == "loans") return LoanText.title()
    // The elvis return hands back the raw key, so an unknown add-on still shows some label rather
    // than failing.
    val (en, ne) = ADDON_NAMES[a] ?: return a
    return nl(en, ne)
}

/**
 * Returns the localized description, or an empty string for an unknown key, so callers can show it
 * without a null check.
 */
internal fun addonDesc(a: String): String {
    // "loans" bypasses the map and passes three strings to nl instead of the usual two.
    if (a == "loans") return nl(
        "Money you lent or borrowed, with due dates",
        "दिएको वा लिएको पैसा, तिर्ने मितिसहित",
        "दिया या लिया पैसा, देय तिथियों के साथ"
    )
    // Destructures the English and Nepali pair, the same way addonName reads ADDON_NAMES.
    val (en, ne) = ADDON_DESCS[a] ?: return ""
    return nl(en, ne)
}

// Tone roles (soft background + ink) used by icon squares and chips.
internal fun tone(t: String, p: PaperColors): Tone = when (t) {
    "expense" -> if (p.dark) Tone(Color(0x293987E5), Color(0xFF86B6EF))
        else Tone(Color(0x1F2A78D6), Color(0xFF1C5CAB))
    "income" -> Tone(p.greenTint, p.green)
    "budget" -> Tone(p.warningTint, p.warning)
    "loans" -> loanTone(p)
    "summary" -> if (p.dark) Tone(Color(0x299085E9), Color(0xFFB4ACF2))
        else Tone(Color(0x1F4A3AA7), Color(0xFF4A3AA7))
    "tasks" -> Tone(p.dangerTint, p.danger)
    "bot" -> Tone(p.greenTint, p.green)
    else -> Tone(p.surface2, p.ink2)
}

/// Chart series colors.
internal fun expenseColor(p: PaperColors): Color =
    if (p.dark) Color(0xFF3987E5) else Color(0xFF2A78D6)

/**
 * Income series color, with separate shades for dark and light palettes, to pair with expenseColor
 * in charts.
 */
internal fun incomeColor(p: PaperColors): Color =
    if (p.dark) Color(0xFF3FBF86) else Color(0xFF1F8A5B)

/**
 * Maps the add-on key "expenses" to the tone key "expense"; every other add-on key is already a
 * tone key and passes through unchanged.
 */
internal fun toneOfAddon(a: String): String = if (a == "expenses") "expense" else a

/// Rounded tint square with a tone-colored icon, one per module.
@Composable
internal fun ToneIcon(
    icon: ImageVector,
    toneKey: String,
    size: Dp = 34.dp,
    iconSize: Dp = 18.dp
) {
    // Keys that tone does not match fall back to the neutral surface2 background with ink2 ink.
    val t = tone(toneKey, paper())
    // The corner radius scales with size, so the default 34dp square gets 10.2dp corners and keeps
    // its proportion at other sizes.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape((size.value * 0.3f).dp))
            .background(t.soft),
        contentAlignment = Alignment.Center
    ) {
        // With no content description the icon is decorative, and the accompanying title text
        // carries the meaning.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = t.ink
        )
    }
}

/**
 * A filled circle of the given color, 9dp across unless a size is passed.
 */
@Composable
internal fun Swatch(color: Color, size: Dp = 9.dp) = Box(
    modifier = Modifier.size(size).clip(CircleShape).background(color)
)

/**
 * Card container whose children go straight into the Column, so callers use ColumnScope and get
 * 12dp spacing between them.
 */
@Composable
internal fun AddonCard(content: @Composable ColumnScope.() -> Unit) {
    val p = paper()
    // The clip comes before the background so the fill follows the 16dp corners; the padding comes
    // last so content sits inside the border.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(p.surface)
            .border(0.5.dp, p.border, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

/// Module header: tone icon + name/desc + a right-side slot.
@Composable
internal fun AddonHeader(
    icon: ImageVector,
    toneKey: String,
    title: String,
    sub: String,
    trailing: @Composable RowScope.() -> Unit = {}
) {
    val p = paper()
    Row(verticalAlignment = Alignment.CenterVertically) {
        ToneIcon(icon = icon, toneKey = toneKey)
        Spacer(Modifier.width(10.dp))
        // The weighted column takes all the leftover width, which pins trailing to the right edge;
        // both texts stay on one line and ellipsize.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = p.ink, fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            Text(sub, color = p.ink3, fontSize = 12.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        // Defaults to an empty slot, so headers without actions lay out the same way.
        trailing()
    }
}

// MARK: - Month navigation

internal fun monthLabelFor(month: String, nepali: Boolean): String {
    // Stats.monthLabel builds the text, and when nepali is true it then passes through
    // Money.toNepaliDigits.
    val s = Stats.monthLabel(month)
    return if (nepali) Money.toNepaliDigits(s) else s
}

/// ‹ [month] ›; › disarms at the current month, tapping the label jumps back to it.
@Composable
internal fun MonthNav(month: String, onChange: (String) -> Unit) {
    val p = paper()
    // Only the workspace's nepali flag is read, to choose how the label's digits are rendered.
    val ctx = LocalWs.current
    // The current month is read on every recomposition and serves both as the upper bound for the
    // next button and as the jump target for the label.
    val cm = Stats.currentMonth()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The previous button is always enabled, so there is no lower limit on how far back the
        // user can go.
        IconButton(onClick = { onChange(Stats.shiftMonth(month, -1)) }, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Outlined.ChevronLeft, contentDescription = nl("Previous month", "अघिल्लो महिना"),
                modifier = Modifier.size(20.dp), tint = p.ink2)
        }
        // The label is tappable only away from the current month, and it is tinted green in
        // exactly that case to signal the jump back.
        Text(
            text = monthLabelFor(month, ctx.nepali),
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                .clickable(enabled = month != cm) { onChange(cm) }.padding(4.dp),
            color = if (month == cm) p.ink else p.green,
            fontSize = 13.sp, fontWeight = FontWeight.Medium
        )
        // Compares the month strings lexicographically, so this relies on their text order
        // matching calendar order; at or past the current month the button is disabled.
        IconButton(onClick = { onChange(Stats.shiftMonth(month, 1)) }, modifier = Modifier.size(32.dp),
            enabled = month < cm) {
            // The tint is dimmed explicitly because an explicit tint overrides the disabled
            // content color IconButton would otherwise apply.
            Icon(Icons.Outlined.ChevronRight, contentDescription = nl("Next month", "अर्को महिना"),
                modifier = Modifier.size(20.dp),
                tint = if (month < cm) p.ink2 else p.ink3.copy(alpha = 0.4f))
        }
    }
}

// MARK: - Shared block states

@Composable
internal fun BlockError(text: String, onRetry: () -> Unit) {
    val p = paper()
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp)).background(p.dangerTint)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight lets long error text wrap while keeping Retry visible at the right edge.
        Text(text, color = p.danger, fontSize = 13.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = onRetry) {
            Text(nl("Retry", "फेरि प्रयास"), color = p.danger)
        }
    }
}

/**
 * Loading placeholder made of flat 36dp bars in surface2.
 */
@Composable
internal fun SkeletonRows(count: Int = 3) {
    val p = paper()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A count of zero renders an empty column.
        repeat(count) {
            Box(
                modifier = Modifier.fillMaxWidth().height(36.dp)
                    .clip(RoundedCornerShape(8.dp)).background(p.surface2)
            )
        }
    }
}

/**
 * Full-width muted note for lists with nothing to show.
 */
@Composable
internal fun EmptyNote(text: String) {
    val p = paper()
    Text(
        text, modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp)).background(p.surface2).padding(12.dp),
        color = p.ink3, fontSize = 13.sp
    )
}

@Composable
internal fun FormError(s: String?) {
    // Null and empty messages compose nothing, so a form without an error takes no space.
    if (s.isNullOrEmpty()) return
    Text(s, color = paper().danger, fontSize = 12.sp)
}

// MARK: - Primitives (theme-aware)

@Composable
internal fun WsChip(
    selected: Boolean,
    onClick: () -> Unit,
    leadingIcon: (@Composable () -> Unit)? = null,
    label: @Composable () -> Unit
) {
    val p = paper()
    // RoundedCornerShape(50) is a percentage, so the chip gets fully rounded pill ends; selection
    // thickens the border from 0.5dp to 1dp and turns it green.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) p.greenTint else p.surface2)
            .border(
                if (selected) 1.dp else 0.5.dp,
                if (selected) p.green else p.border,
                RoundedCornerShape(50)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The optional leading icon is placed before the label, with 6dp spacing from the row
        // arrangement.
        leadingIcon?.invoke()
        label()
    }
}

/**
 * Outlined text-field colors mapped onto the palette: green marks focus, cursor and focused label,
 * and the ink shades cover text, placeholders and prefixes.
 */
@Composable
internal fun wsFieldColors(): TextFieldColors {
    val p = paper()
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = p.ink,
        unfocusedTextColor = p.ink,
        focusedContainerColor = p.surface,
        unfocusedContainerColor = p.surface,
        cursorColor = p.green,
        focusedBorderColor = p.green,
        unfocusedBorderColor = p.border,
        focusedLabelColor = p.green,
        unfocusedLabelColor = p.ink3,
        focusedPlaceholderColor = p.ink3,
        unfocusedPlaceholderColor = p.ink3,
        focusedPrefixColor = p.ink2,
        unfocusedPrefixColor = p.ink2
    )
}

/// Small green button with an optional leading icon.
@Composable
internal fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    icon: ImageVector? = Icons.Outlined.Add,
    modifier: Modifier = Modifier
) {
    val p = paper()
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = p.green, contentColor = p.onGreen,
            disabledContainerColor = p.surface2, disabledContentColor = p.ink3
        ),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
        modifier = modifier
    ) {
        // Passing icon = null drops both the icon and its spacer; otherwise the icon takes its
        // tint from the button's content color, onGreen or ink3 when disabled.
        if (icon != null) {
            androidx.compose.material3.Icon(
                imageVector = icon, contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(6.dp))
        }
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

// MARK: - Date field + picker (ISO dates as UTC-midnight picker millis)

internal fun isoToPickerMs(iso: String): Long? = try {
    // Converts an ISO date to epoch millis at UTC midnight, the convention the date picker uses;
    // any parse failure yields null.
    LocalDate.parse(iso).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
} catch (_: Throwable) { null }

/**
 * Reading the millis in UTC maps any instant within a picker day back to that same date, whatever
 * the device zone is.
 */
internal fun pickerMsToIso(ms: Long): String =
    Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC).toLocalDate().toString()

// MARK: - Reminders & details

private val DUE_FMT = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)
/**
 * Both patterns use the English locale, so weekday and month names stay English regardless of the
 * device language.
 */
private val DUE_FMT_TIME = DateTimeFormatter.ofPattern("EEE d MMM, h:mm a", Locale.ENGLISH)
private val SHORT_DATE = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

/// YYYY-MM-DD → due timestamp pinned to 09:00 Nepal time.
internal fun dueMsAtNine(iso: String): Long? = try {
    // Pins the date to 09:00 at the Stats.NEPAL offset before converting, so a due date becomes a
    // single instant; malformed input returns null.
    LocalDate.parse(iso).atTime(9, 0).toInstant(Stats.NEPAL).toEpochMilli()
} catch (_: Throwable) { null }

/**
 * Formats at the Nepal offset as weekday, day and short month, adding an hour:minute and AM/PM
 * when withTime is true.
 */
internal fun dueLabel(ms: Long, withTime: Boolean = false): String =
    Instant.ofEpochMilli(ms).atOffset(Stats.NEPAL)
        .format(if (withTime) DUE_FMT_TIME else DUE_FMT)

/// Relative "edited" stamp; older than a week falls back to a short date.
internal fun relativeEdited(ms: Long, now: Long = System.currentTimeMillis()): String {
    // The absolute difference makes a timestamp in the future read the same as one equally far in
    // the past, and the division truncates to whole seconds.
    val s = abs(now - ms) / 1000
    return when {
        // Anything under 60 seconds is "just now".
        s < 60 -> nl("just now", "भर्खरै")
        // Whole minutes, truncated, so 119 seconds reads "1 min ago".
        s < 3600 -> nl("${s / 60} min ago", "${s / 60} मिनेट अघि")
        // Whole hours below one day, so 90 minutes (5,400 s) reads "1 h ago".
        s < 86_400 -> nl("${s / 3600} h ago", "${s / 3600} घण्टा अघि")
        // Anything from 24 to under 48 hours reads "yesterday", so 30 hours (108,000 s) lands
        // here.
        s < 172_800 -> nl("yesterday", "हिजो")
        // From two days up to under seven, whole days, so 259,200 s reads "3 days ago"; seven days
        // or more falls through to a short date.
        s < 604_800 -> nl("${s / 86_400} days ago", "${s / 86_400} दिन अघि")
        else -> Instant.ofEpochMilli(ms).atOffset(Stats.NEPAL).format(SHORT_DATE)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DateField(
    value: String?,
    placeholder: String,
    onPick: (String?) -> Unit,
    maxIso: String? = null,
    clearable: Boolean = false
) {
    // The open flag lives in remember, so each field controls its own dialog and the dialog closes
    // if the field leaves composition.
    val p = paper()
    var open by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(p.surface2)
            .border(0.5.dp, p.border, RoundedCornerShape(10.dp))
            .clickable { open = true }.padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.Event, contentDescription = null,
            modifier = Modifier.size(16.dp), tint = p.ink2
        )
        Spacer(Modifier.width(6.dp))
        // A null value shows the placeholder in muted ink.
        Text(value ?: placeholder, color = if (value == null) p.ink3 else p.ink, fontSize = 13.sp)
        // The clear icon appears only when clearing is allowed and a date is set; its own
        // clickable sends null instead of opening the picker.
        if (clearable && value != null) {
            Spacer(Modifier.width(4.dp))
            androidx.compose.material3.Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = nl("Clear date", "मिति हटाउनुहोस्"),
                modifier = Modifier.size(14.dp).clickable { onPick(null) },
                tint = p.ink3
            )
        }
    }
    if (open) {
        // When the maximum is unparsable the limit becomes null, which leaves every date
        // selectable.
        val maxMs = maxIso?.let(::isoToPickerMs)
        // An unparsable current value falls through the elvis to today, so the picker always opens
        // on a real date.
        val state = androidx.compose.material3.rememberDatePickerState(
            initialSelectedDateMillis = value?.let(::isoToPickerMs) ?: isoToPickerMs(Stats.todayIso()),
            selectableDates = object : SelectableDates {
                // Both sides are UTC-midnight millis, so the comparison includes the maximum day
                // itself.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    maxMs == null || utcTimeMillis <= maxMs
            }
        )
        // OK reports a date only if one is selected, but it always closes the dialog; dismissing
        // or cancelling closes it without calling onPick.
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { onPick(pickerMsToIso(it)) }
                    open = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text("Cancel") } }
        ) { DatePicker(state = state) }
    }
}
