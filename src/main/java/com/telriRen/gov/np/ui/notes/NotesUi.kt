/*
 * Supplies the shared paper look for the notes screens. PaperTheme maps a PaperColors set onto a
 * Material 3 scheme, while the card, chip, top bar, label and button composables take the same
 * PaperColors and paint themselves directly from it. NotesIcons names the outlined Material icons
 * the screens reuse. NotesFormat turns epoch milliseconds into display strings in the default
 * locale and time zone. It also formats elapsed durations as clock text and reads a leading
 * bracketed clock stamp back into milliseconds.
 */
package com.telriRen.gov.np.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.ui.theme.PaperColors
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The small paper UI kit the notes screens share: theme, cards, chips, buttons, top bar, icons and time formats. */

/** Material theme drawn from the paper tokens, so stock dialogs and fields match the notes pages. */
@Composable
fun PaperTheme(colors: PaperColors, content: @Composable () -> Unit) {
    // Both branches fill the same roles from the same tokens. colors.dark only picks which
    // Material base scheme supplies the roles not set here, such as secondary and tertiary.
    val scheme = if (colors.dark) darkColorScheme(
        primary = colors.green, onPrimary = colors.onGreen, background = colors.bg,
        surface = colors.surface, onSurface = colors.ink, onBackground = colors.ink,
        surfaceVariant = colors.surface2, onSurfaceVariant = colors.ink2,
        outline = colors.border, error = colors.danger,
    ) else lightColorScheme(
        primary = colors.green, onPrimary = colors.onGreen, background = colors.bg,
        surface = colors.surface, onSurface = colors.ink, onBackground = colors.ink,
        surfaceVariant = colors.surface2, onSurfaceVariant = colors.ink2,
        outline = colors.border, error = colors.danger,
    )
    // Stock Material components inside content read these colors through MaterialTheme, not from
    // PaperColors.
    MaterialTheme(colorScheme = scheme, content = content)
}

/** A rounded surface card with a hairline border; clickable when [onClick] is given. */
@Composable
fun PaperCard(
    colors: PaperColors,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape serves the clip and the border, so the fill, the press ripple and the hairline all
    // follow the same 14dp corners.
    val shape = RoundedCornerShape(14.dp)
    // The modifier order matters. clip comes before background and clickable so neither spills
    // past the corners, and padding is applied last, so the whole card including its inner margin
    // is the click target.
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .border(0.5.dp, colors.border, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(14.dp),
        content = content,
    )
}

/** A pill chip; the selected one is filled green. */
@Composable
fun PaperChip(
    c: PaperColors,
    label: String,
    selected: Boolean = false,
    leading: ImageVector? = null,
    onClick: () -> Unit,
) {
    // 50 is a percentage of the smaller side, so the ends stay fully round at any chip height.
    val shape = RoundedCornerShape(50)
    Row(
        Modifier
            .clip(shape)
            .background(if (selected) c.green else c.surface)
            .border(0.5.dp, if (selected) c.green else c.border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no leading icon the row holds only the label, with no spacer before it.
        if (leading != null) {
            Icon(leading, null, Modifier.size(14.dp), tint = if (selected) c.onGreen else c.ink2)
            Spacer(Modifier.width(4.dp))
        }
        // Text and icon switch to onGreen when selected because they then sit on the green fill.
        Text(label, fontSize = 13.sp, color = if (selected) c.onGreen else c.ink)
    }
}

/** Back arrow, title with an optional subtitle, and trailing actions. */
@Composable
fun PaperTopBar(
    c: PaperColors,
    title: String,
    subtitle: String? = null,
    onBack: () -> Unit,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = c.ink)
        }
        // weight(1f) gives this column all the width left after the back button and the trailing
        // actions. Long titles therefore ellipsize instead of pushing the actions off screen.
        Column(Modifier.weight(1f)) {
            // An empty title draws nothing, and so does a null or empty subtitle, so the column
            // can end up empty.
            if (title.isNotEmpty()) Text(title, color = c.ink, fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrEmpty()) Text(subtitle, color = c.ink3, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        trailing()
    }
}

/** Small upper-case heading above a section. */
@Composable
fun SectionLabel(colors: PaperColors, text: String) {
    // Kotlin's uppercase() is locale-invariant, so the heading does not change with the phone's
    // language.
    Text(text.uppercase(), color = colors.ink3, fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp)
}

/** Outlined secondary button. */
@Composable
fun GhostButton(
    c: PaperColors,
    label: String,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Only the content color is overridden. The icon is tinted green on its own, so it stands
    // apart from the ink label.
    OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = c.ink)) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = c.green)
            Spacer(Modifier.width(8.dp))
        }
        Text(label)
    }
}

/** Filled primary button in the paper green. */
@Composable
fun GreenButton(
    c: PaperColors,
    label: String,
    icon: ImageVector?,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // fillMaxWidth is always chained after the caller's modifier, so this button spans its
    // parent's width whatever is passed in.
    Button(onClick = onClick, modifier = modifier.fillMaxWidth(), enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = c.green, contentColor = c.onGreen)) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(label, fontWeight = FontWeight.SemiBold)
    }
}

/** Icons the notes screens share. */
object NotesIcons {
    val notes: ImageVector get() = Icons.Outlined.Description
    val today: ImageVector get() = Icons.Outlined.Today
    /**
     * Returns the same icon as today. The JvmName gives this getter its own JVM name, because both
     * properties would otherwise compile to getToday.
     */
    val Today: ImageVector @JvmName("getTodayIcon") get() = Icons.Outlined.Today
    val trash: ImageVector get() = Icons.Outlined.Delete
    val reminder: ImageVector get() = Icons.Outlined.Alarm
    val task: ImageVector get() = Icons.Outlined.TaskAlt
    val about: ImageVector get() = Icons.Outlined.Info
}

/** Date and time strings for notes, reminders and recordings, in the phone's locale and zone. */
object NotesFormat {
    /**
     * Builds a new SimpleDateFormat on each call, so the current default locale and time zone are
     * read every time.
     */
    private fun fmt(p: String, ms: Long) = SimpleDateFormat(p, Locale.getDefault()).format(Date(ms))

    /**
     * Compares year and day of year in the default time zone. Two instants a minute apart on
     * either side of local midnight therefore count as different days.
     */
    private fun sameDay(a: Long, b: Long): Boolean {
        val x = Calendar.getInstance().apply { timeInMillis = a }
        val y = Calendar.getInstance().apply { timeInMillis = b }
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) &&
            x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR)
    }

    /** True when [ms] falls on today's calendar date. */
    fun isToday(ms: Long): Boolean = sameDay(ms, System.currentTimeMillis())

    /** Time of day, e.g. "14:05". */
    fun time(ms: Long): String = fmt("HH:mm", ms)

    /** Time today, "Yesterday", day and month this year, else the full date. */
    fun whenShort(ms: Long): String {
        // Zero or negative times give an empty string.
        if (ms <= 0) return ""
        val now = System.currentTimeMillis()
        if (isToday(ms)) return time(ms)
        // Yesterday means the calendar day that holds the instant exactly 24 hours before now.
        if (sameDay(ms, now - 86_400_000L)) return "Yesterday"
        val y = Calendar.getInstance().apply { timeInMillis = ms }.get(Calendar.YEAR)
        val ny = Calendar.getInstance().get(Calendar.YEAR)
        // Older dates in the current year drop the year, for example "3 Jun". Dates in any other
        // year keep it, for example "3 Jun 2023".
        return if (y == ny) fmt("d MMM", ms) else fmt("d MMM yyyy", ms)
    }

    /** Date with time, e.g. "Tue 3 Jun, 14:05". */
    fun dateTime(ms: Long): String = fmt("EEE d MMM, HH:mm", ms)

    /** Long heading date, e.g. "Tuesday, 3 June". */
    fun longDate(ms: Long): String = fmt("EEEE, d MMMM", ms)

    /** An elapsed duration as "m:ss", or "h:mm:ss" from an hour up. */
    fun clock(ms: Long): String {
        // Negative input is clamped to 0 and milliseconds are truncated. For example, 3_725_999 ms
        // gives s=3725, so h=1, m=2, sec=5 and the result is "1:02:05"; 125_000 ms gives "2:05".
        // Locale.US keeps the digits ASCII.
        val s = (ms.coerceAtLeast(0) / 1000)
        val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
        else String.format(Locale.US, "%d:%02d", m, sec)
    }

    /**
     * Anchored at the start after optional whitespace. The optional group takes one or two hour
     * digits plus a colon, then come one or two minute digits and exactly two second digits inside
     * square brackets.
     */
    private val BRACKET = Regex("""^\s*\[(?:(\d{1,2}):)?(\d{1,2}):(\d{2})]""")

    /** The offset in ms of a leading "[m:ss]" / "[h:mm:ss]" stamp, or null when the text has none. */
    fun parseBracketed(text: String): Long? {
        // Text with no stamp at its start returns null, for example "note [1:05]" or "[1:5]".
        val m = BRACKET.find(text) ?: return null
        // Without an hours part, group 1 is empty, toLongOrNull gives null and hours default to 0.
        val h = m.groupValues[1].toLongOrNull() ?: 0L
        // For example, "[1:02:05] hi" gives ((1*60+2)*60+5)*1000 = 3_725_000, and "[2:05]" gives
        // 125_000.
        return ((h * 60 + m.groupValues[2].toLong()) * 60 + m.groupValues[3].toLong()) * 1000
    }
}
