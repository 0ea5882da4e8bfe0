/*
 * Provides the shared building blocks for the mail screens: a Material3 theme and top-bar colors
 * built from the app's paper palette, contact avatars and short names, list and header timestamps,
 * mailbox icons and ordering, a snooze sheet with a date-and-time picker, a banner and an
 * empty-state block. Most composables read colors from paper() on their own, while MailTheme
 * passes the same palette to the Material components inside it. The snooze flow runs through
 * snoozeOptions for the preset rows. The custom row opens DateTimePickerDialog, which asks for a
 * date and then a time before it reports epoch milliseconds through onPick.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Drafts
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Outbox
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.telriRen.gov.np.mail.MailAddr
import com.telriRen.gov.np.mail.Mailbox
import com.telriRen.gov.np.ui.theme.PaperColors
import com.telriRen.gov.np.ui.theme.paper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Shared mail UI helpers.

// ── Theme wrapper ────────────────────────────────────────────────────────────
/** Maps the app's PaperColors onto a Material3 ColorScheme so every material
 *  component inside respects the same paper palette + dark mode. */
@Composable
fun MailTheme(content: @Composable () -> Unit) {
    // The dark and light schemes map the palette in the same way, except that inversePrimary is
    // green in dark mode and greenTint in light mode, and surfaceContainerLowest is bg in dark
    // mode and surface in light mode.
    val p = paper()
    val scheme: ColorScheme = if (p.dark) darkColorScheme(
        primary = p.green,            onPrimary = p.onGreen,
        primaryContainer = p.greenTint, onPrimaryContainer = p.ink,
        inversePrimary = p.green,
        secondary = p.green,          onSecondary = p.onGreen,
        secondaryContainer = p.greenTint, onSecondaryContainer = p.ink,
        background = p.bg,            onBackground = p.ink,
        surface = p.bg,               onSurface = p.ink,
        surfaceVariant = p.surface2,  onSurfaceVariant = p.ink2,
        inverseSurface = p.ink,       inverseOnSurface = p.bg,
        error = p.danger,             errorContainer = p.dangerTint,
        outline = p.ink3,             outlineVariant = p.border,
        surfaceContainer = p.surface, surfaceContainerHigh = p.surface2,
        surfaceContainerHighest = p.surface2, surfaceContainerLow = p.surface,
        surfaceContainerLowest = p.bg,
    ) else lightColorScheme(
        primary = p.green,            onPrimary = p.onGreen,
        primaryContainer = p.greenTint, onPrimaryContainer = p.ink,
        inversePrimary = p.greenTint,
        secondary = p.green,          onSecondary = p.onGreen,
        secondaryContainer = p.greenTint, onSecondaryContainer = p.ink,
        background = p.bg,            onBackground = p.ink,
        surface = p.bg,               onSurface = p.ink,
        surfaceVariant = p.surface2,  onSurfaceVariant = p.ink2,
        inverseSurface = p.ink,       inverseOnSurface = p.bg,
        error = p.danger,             errorContainer = p.dangerTint,
        outline = p.ink3,             outlineVariant = p.border,
        surfaceContainer = p.surface, surfaceContainerHigh = p.surface2,
        surfaceContainerHighest = p.surface2, surfaceContainerLow = p.surface,
        surfaceContainerLowest = p.surface,
    )
    // Any Material component composed inside content picks up this scheme. Slots not named in the
    // constructor calls above keep the Material defaults.
    MaterialTheme(colorScheme = scheme, content = content)
}

/** Top-bar colors taken from the paper palette. */
@Composable
fun mailBarColors(p: PaperColors = paper()) = TopAppBarDefaults.topAppBarColors(
    containerColor = p.bg,
    scrolledContainerColor = p.bg,
    navigationIconContentColor = p.ink,
    titleContentColor = p.ink,
    actionIconContentColor = p.ink2,
)

/**
 * avatarColor lowercases its key so that case does not change the color. It masks the sign bit so
 * that a negative hashCode still gives an index from 0 to 7 after the modulo. The same key always
 * maps to the same one of these eight colors.
 */
private val AVATAR_COLORS = listOf(
    Color(0xFF0E5F3D), Color(0xFF1F6F8B), Color(0xFF8A5A08), Color(0xFF6B3FA0),
    Color(0xFFB0102F), Color(0xFF2F6B4F), Color(0xFF7A4E2D), Color(0xFF3A5BA0),
)

/** Stable avatar color for a contact. */
fun avatarColor(key: String): Color =
    AVATAR_COLORS[(key.lowercase().hashCode() and 0x7fffffff) % AVATAR_COLORS.size]

// ── Avatar ───────────────────────────────────────────────────────────────────
@Composable
fun MailAvatar(addr: MailAddr, size: Dp = 40.dp, selected: Boolean = false) {
    val p = paper()
    // An address with a blank email takes its color from the name, so contacts known only by name
    // still get a stable color.
    val bg = if (selected) p.green else avatarColor(addr.email.ifBlank { addr.name })
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(bg),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Icon(Icons.Filled.Check, "Selected", Modifier.size(size * 0.5f), tint = p.onGreen)
        } else {
            // The initials scale with the avatar. The default 40.dp size gives 15.2.sp text.
            Text(addr.initials, color = Color.White, fontSize = (size.value * 0.38).sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

// ── Names & time ─────────────────────────────────────────────────────────────
/** First name for a contact, falling back to the local part of the email. */
fun shortName(a: MailAddr): String {
    // Surrounding whitespace and quote marks are stripped, so a display name written as "Ana Ruiz"
    // in quotes is read the same as Ana Ruiz.
    val clean = a.name.trim().trim('"', '\'')
    // The first whitespace-separated word is taken, and anything from an @ onward is dropped. A
    // blank name splits into one empty token, which becomes null here and sends control to the
    // email fallback.
    val first = clean.split(Regex("\\s+")).firstOrNull()?.substringBefore('@')?.takeIf { it.isNotBlank() }
    // The fallback is the local part of the email, or the whole email when nothing comes before
    // the @.
    return first ?: a.email.substringBefore('@').ifBlank { a.email }
}

/** Short names of the distinct participants; this account shows as "me" and
 *  is listed after everyone else. */
fun participantNames(list: List<MailAddr>, me: String?, max: Int = 4): String {
    // LinkedHashMap keeps participants in the order they were first seen. The key is the
    // lowercased email, or the lowercased name when the email is blank.
    val seen = LinkedHashMap<String, String>()
    for (m in list) {
        val key = (m.email.lowercase().ifBlank { m.name.lowercase() })
        // Entries with neither an email nor a name are skipped, and repeats of the same key are
        // ignored.
        if (key.isBlank() || seen.containsKey(key)) continue
        // The account is recognised only by a case-insensitive email match. A null or blank me
        // never matches.
        seen[key] = if (me != null && me.isNotBlank() && m.email.equals(me, ignoreCase = true)) "me" else shortName(m)
    }
    val others = seen.values.filter { it != "me" }
    // Every "me" entry is moved after the others, and the others keep their order.
    val names = (others + seen.values.filter { it == "me" })
    // With six names and max 4, the result is the first four joined by commas followed by " +2".
    return if (names.size > max) names.take(max).joinToString(", ") + " +${names.size - max}"
    else names.joinToString(", ")
}

/** Relative timestamp for list rows. */
fun relTime(ms: Long): String {
    // Zero or negative timestamps are treated as unset and give an empty string.
    if (ms <= 0) return ""
    val now = Calendar.getInstance(); val then = Calendar.getInstance().apply { timeInMillis = ms }
    // Same day means the same year and the same day of the year, measured in the default time
    // zone.
    val sameDay = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
    // A message from today shows as something like 3:05 PM, one from earlier this year as Mar 4,
    // and one from an older year as 04/03/23.
    val pattern = when {
        sameDay -> "h:mm a"
        now.get(Calendar.YEAR) == then.get(Calendar.YEAR) -> "MMM d"
        else -> "dd/MM/yy"
    }
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ms))
}

/** Full timestamp for the thread header. */
fun fullTime(ms: Long): String {
    if (ms <= 0) return ""
    // Formats in the default locale and time zone, for example "Tue, 4 Mar 2025, 3:05 PM".
    return SimpleDateFormat("EEE, d MMM yyyy, h:mm a", Locale.getDefault()).format(Date(ms))
}

// ── Mailbox icon / ordering ──────────────────────────────────────────────────
/** Icon for a mailbox by role. */
fun mailboxIcon(m: Mailbox): ImageVector = when {
    // Roles are compared as exact lowercase strings. Any role not listed here, and any mailbox
    // with no matching role, gets the generic label icon.
    m.role == "inbox" -> Icons.Filled.Inbox
    m.role == "starred" || m.role == "flagged" -> Icons.Filled.Star
    m.role == "snoozed" -> Icons.Filled.Snooze
    m.role == "sent" -> Icons.Filled.Send
    m.role == "drafts" -> Icons.Filled.Drafts
    m.role == "outbox" -> Icons.Filled.Outbox
    m.role == "archive" -> Icons.Filled.Archive
    m.role == "spam" || m.role == "junk" -> Icons.Filled.Report
    m.role == "trash" -> Icons.Filled.Delete
    else -> Icons.Filled.Label
}

/**
 * The position in this list sets the sort key for orderedSystem. Roles not in the list, such as
 * "flagged", get key 99 and sort last. Because sortedBy is stable, mailboxes that share a key keep
 * their input order.
 */
private val ROLE_ORDER = listOf("inbox", "starred", "snoozed", "sent", "drafts", "outbox", "archive", "junk", "spam", "trash")
/** System mailboxes in ROLE_ORDER order (labels excluded); unknown roles go last. */
fun orderedSystem(list: List<Mailbox>): List<Mailbox> =
    list.filter { !it.isLabel }.sortedBy { ROLE_ORDER.indexOf(it.role).let { i -> if (i < 0) 99 else i } }

/** User labels, alpha-sorted. */
fun labelsOf(list: List<Mailbox>): List<Mailbox> =
    list.filter { it.isLabel }.sortedBy { it.name.lowercase() }

// ── Snooze ───────────────────────────────────────────────────────────────────
private fun snoozeAt(from: Long, daysAhead: Int, hour: Int): Long {
    // The days are added first, and then the clock is set to the given hour with minutes, seconds
    // and milliseconds cleared. For example, starting from Tuesday 14:35 with daysAhead 1 and hour
    // 8 gives Wednesday 08:00.
    val c = Calendar.getInstance().apply { timeInMillis = from; add(Calendar.DAY_OF_YEAR, daysAhead)
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
    return c.timeInMillis
}

/** Snooze presets: later today (hidden from 20:00), tomorrow morning,
 *  this weekend (hidden on weekends), next week. Detail = weekday + time. */
fun snoozeOptions(now: Long = System.currentTimeMillis()): List<SnoozeOption> {
    val fmt = SimpleDateFormat("EEE, h:mm a", Locale.getDefault())
    val nowCal = Calendar.getInstance().apply { timeInMillis = now }
    // The value runs from Sunday = 1 to Saturday = 7. The day offsets below rely on this
    // numbering.
    val nowDow = nowCal.get(Calendar.DAY_OF_WEEK) // Sun=1..
    val out = mutableListOf<SnoozeOption>()
    val laterLeft = now + 3 * 60 * 60 * 1000L
    // The later-today time is never earlier than 18:00. At 14:00 it is max(17:00, 18:00) = 18:00,
    // and at 19:00 it is 22:00.
    val laterRight = maxOf(laterLeft, snoozeAt(now, 0, 18))
    // Past 21:00 the evening slot is dropped in favour of plain "three hours from now".
    val laterRightCapped = if (laterRight <= snoozeAt(now, 0, 21)) laterRight else laterLeft
    // This preset is offered only while the hour is before 20.
    if (nowCal.get(Calendar.HOUR_OF_DAY) < 20) out += SnoozeOption("Later today", fmt.format(Date(laterRightCapped)), laterRightCapped)
    val tomorrow = snoozeAt(now, 1, 8); out += SnoozeOption("Tomorrow morning", fmt.format(Date(tomorrow)), tomorrow)
    if (nowDow != Calendar.SATURDAY && nowDow != Calendar.SUNDAY) {
        // The offset counts the days to Saturday. Monday (2) gives 5 days and Friday (6) gives 1,
        // and the result is Saturday at 09:00.
        val sat = snoozeAt(now, (7 - nowDow) % 7, 9); out += SnoozeOption("This weekend", fmt.format(Date(sat)), sat)
    }
    // The offset counts the days to the next Monday, and 0 becomes 7. Monday (2) gives 7, Sunday
    // (1) gives 1 and Saturday (7) gives 2, so the result is always a later Monday at 08:00.
    val nw = snoozeAt(now, ((9 - nowDow) % 7).let { if (it == 0) 7 else it }, 8)
    out += SnoozeOption("Next week", fmt.format(Date(nw)), nw)
    return out
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SnoozeSheet(onDismiss: () -> Unit, onPick: (Long) -> Unit) {
    val p = paper()
    // The flag swaps the bottom sheet for the picker dialog. It is local state, so it resets
    // whenever the sheet leaves the composition.
    var picker by remember { mutableStateOf(false) }
    if (picker) {
        // "Pick date & time": DatePicker -> TimePicker; must be at least a minute ahead.
        val now = System.currentTimeMillis()
        DateTimePickerDialog("Snooze until", now + 60_000L,
            onDismiss = { picker = false; onDismiss() },
            onPick = { ms -> onPick(ms) })
        return // while the picker is open the sheet stays hidden
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = p.surface) {
        Text("Snooze until", Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = p.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // The presets are rebuilt on every recomposition, so their times follow the current clock.
        snoozeOptions().forEach { o ->
            Row(Modifier.fillMaxWidth().clickable { onPick(o.atMs) }.padding(horizontal = 20.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Schedule, null, tint = p.ink2)
                Spacer(Modifier.width(16.dp))
                Text(o.label, color = p.ink, modifier = Modifier.weight(1f))
                Text(o.detail, color = p.ink3, fontSize = 13.sp)
            }
        }
        // Tapping this row triggers a recomposition that takes the early-return branch above.
        Row(Modifier.fillMaxWidth().clickable { picker = true }.padding(horizontal = 20.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.CalendarMonth, null, tint = p.ink2)
            Spacer(Modifier.width(16.dp)); Text("Pick date & time", color = p.ink)
        }
        Spacer(Modifier.height(24.dp))
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateTimePickerDialog(title: String, minMs: Long, onDismiss: () -> Unit, onPick: (Long) -> Unit) {
    val p = paper()
    // Date first; once a date is chosen the same dialog switches to the time step.
    var dateMs by remember { mutableStateOf<Long?>(null) }
    // The state is copied into a local val so the null check can smart-cast it.
    val pickedDate = dateMs
    if (pickedDate == null) {
        val dateState = rememberDatePickerState(
            initialSelectedDateMillis = System.currentTimeMillis(),
            selectableDates = object : SelectableDates {
                // The picker reports each day as UTC midnight, which falls before minMs even on
                // the day that contains minMs. Allowing one extra day keeps that day selectable,
                // and the Done step then enforces the exact limit.
                override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis >= minMs - 86_400_000L
            },
        )
        // If no date is selected, OK falls back to the current time, so the time step always
        // receives a non-null date.
        DatePickerDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = { dateMs = dateState.selectedDateMillis ?: System.currentTimeMillis() }) { Text("OK") } },
            dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
            content = { DatePicker(state = dateState, title = { Text(title, modifier = Modifier.padding(16.dp)) }) },
        )
    } else {
        // The default is the next full hour. At 23:xx the hour wraps to 0, which lands on the
        // chosen day's midnight and may then fail the minMs check.
        val timeState = rememberTimePickerState(
            initialHour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24,
            initialMinute = 0,
        )
        // The error is set only by Done and stays visible until the dialog leaves the composition.
        var error by remember { mutableStateOf<String?>(null) }
        // Dismissing from outside the dialog or with Cancel calls onDismiss but leaves dateMs set.
        Dialog(onDismissRequest = onDismiss) {
            Surface(shape = RoundedCornerShape(24.dp), color = p.surface) {
                Column(Modifier.padding(20.dp)) {
                    Text(title, modifier = Modifier.padding(16.dp))
                    Spacer(Modifier.height(12.dp))
                    TimePicker(state = timeState)
                    error?.let { Text(it, color = p.danger, fontSize = 12.sp) }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = onDismiss) { Text("Cancel") }
                        // If the target is too early, the dialog stays on the time step with the
                        // error shown. On success dateMs is cleared first, so a reused dialog
                        // starts again at the date step.
                        TextButton(onClick = {
                            // dateMs is always non-null in this branch. The picker gives the day as
                            // UTC midnight, so the day is read in UTC; the chosen hour and minute
                            // are then set on that day in the default time zone, with seconds and
                            // milliseconds cleared.
                            val day = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = dateMs!! }
                            val target = Calendar.getInstance().apply {
                                set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
                                set(Calendar.HOUR_OF_DAY, timeState.hour); set(Calendar.MINUTE, timeState.minute)
                                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                            }.timeInMillis
                            if (target < minMs) error = "Pick a time in the future."
                            else { dateMs = null; onPick(target) }
                        }) { Text("Done") }
                    }
                }
            }
        }
    }
}

// ── Banner ───────────────────────────────────────────────────────────────────
/** Tinted message banner (e.g. a warning) with an optional subtext and a
 *  trailing action row. */
@Composable
fun Banner(
    icon: ImageVector, text: String, color: Color, bg: Color,
    modifier: Modifier = Modifier,
    subtext: String? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The whole banner is a rounded, tinted block the width of its parent. The caller supplies
    // both the foreground and background colors.
    Column(modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bg).padding(12.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(20.dp), tint = color)
            Spacer(Modifier.width(10.dp))
            Text(text, color = color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        }
        // The start padding of 30dp equals the 20dp icon plus the 10dp spacer, so the subtext
        // lines up with the main text.
        if (subtext != null) Text(subtext, color = color, fontSize = 13.sp, modifier = Modifier.padding(start = 30.dp, top = 4.dp))
        // Trailing content is pushed to the end edge. With the default empty lambda, this row adds
        // no visible content.
        Row(Modifier.fillMaxWidth().padding(start = 22.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            trailing()
        }
    }
}

// ── Empty state ──────────────────────────────────────────────────────────────
@Composable
fun EmptyState(icon: ImageVector, title: String, text: String? = null) {
    val p = paper()
    // The content sits near the top of the available space with a fixed 64dp top margin rather
    // than being centred vertically.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 64.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top,
    ) {
        Icon(icon, null, Modifier.size(48.dp), tint = p.ink3)
        Spacer(Modifier.height(12.dp))
        Text(title, color = p.ink2, fontWeight = FontWeight.SemiBold)
        // The optional description uses a lighter ink and a smaller size than the title.
        if (text != null) Text(text, color = p.ink3, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
    }
}
