/*
 * Merges messages, notices and system events into one time-ordered list of chat rows. It inserts a
 * date separator whenever the calendar day changes and marks each message as first or last of a
 * run from the same sender. Grouping relies on sameGroup and dayKey, while dayLabel and the time
 * labels format timestamps in the device locale. Small helpers detect Devanagari text, find links
 * and build one-line previews.
 */
package com.telriRen.gov.np.ui.chat

import com.telriRen.gov.np.core.ChatSafety
import com.telriRen.gov.np.core.l10n
import com.telriRen.gov.np.core.nc2app.Nc2Msg
import com.telriRen.gov.np.ui.effects.SendFx
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

// Message list building + grouping.

private const val GROUP_GAP_MS = 5 * 60_000L

/**
 * Exactly one of msg, notice or sys is set per entry, and the when below treats an entry with
 * neither notice nor sys as a message.
 */
private data class Entry(
    val ts: Long,
    val msg: ChatMsg?,
    val notice: Nc2Msg?,
    val sys: ChatSafety.SystemEvent? = null,
)

fun buildChatList(
    msgs: List<ChatMsg>,
    notices: List<Nc2Msg>,
    typing: Boolean,
    isGroup: Boolean,
    events: List<ChatSafety.SystemEvent> = emptyList(),
): List<ChatListItem> {
    /**
     * sortedBy is stable, so entries with equal timestamps keep the order messages, then notices,
     * then events.
     */
    val all = (msgs.map { Entry(it.ts, it, null) } +
        notices.map { Entry(it.ts, null, it) } +
        events.map { Entry(it.ts, null, null, it) }).sortedBy { it.ts }
    val out = ArrayList<ChatListItem>(all.size + 8)
    var lastDay = ""
    for (i in all.indices) {
        val e = all[i]
        val dk = dayKey(e.ts)
        if (dk != lastDay) { out.add(ChatListItem.DateSep(dayLabel(e.ts), "date:$dk")); lastDay = dk }
        when {
            e.notice != null -> out.add(ChatListItem.Notice(e.notice))
            e.sys != null -> out.add(ChatListItem.System(e.sys))
            else -> {
                val m = e.msg!!
                // Neighbours come from the merged list, so a notice or event between two messages
                // makes prev or next null and breaks the group.
                val prev = all.getOrNull(i - 1)?.msg
                val next = all.getOrNull(i + 1)?.msg
                // For example, incoming messages from one sender at 10:00, 10:03 and 10:09 form a
                // group of two, since the 6-minute gap exceeds five minutes.
                val first = prev == null || !sameGroup(prev, m)
                val last = next == null || !sameGroup(m, next)
                out.add(ChatListItem.Msg(m, first, last, showName = isGroup && m.incoming && first))
            }
        }
    }
    if (typing) out.add(ChatListItem.Typing)
    return out
}

/**
 * Reactions are checked only on the earlier message, so a message with reactions always ends its
 * group.
 */
private fun sameGroup(a: ChatMsg, b: ChatMsg): Boolean =
    a.incoming == b.incoming && a.senderId == b.senderId &&
        abs(b.ts - a.ts) < GROUP_GAP_MS &&
        dayKey(a.ts) == dayKey(b.ts) && a.reactions.isEmpty()

private val dayKeyFmt = SimpleDateFormat("yyyyMMdd", Locale.ROOT)
/**
 * SimpleDateFormat is not thread-safe, so the shared formatter is locked; keys follow the default
 * time zone.
 */
fun dayKey(ts: Long) = synchronized(dayKeyFmt) { dayKeyFmt.format(Date(ts)) }

fun dayLabel(ts: Long): String {
    val now = Calendar.getInstance(); val d = Calendar.getInstance().apply { timeInMillis = ts }
    val sameYear = now.get(Calendar.YEAR) == d.get(Calendar.YEAR)
    // Both times are pinned to noon before subtracting, so a 23- or 25-hour day around a clock
    // change still divides to a whole day count.
    val start = Calendar.getInstance().apply { timeInMillis = ts; set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
    val nowP = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
    // Future timestamps give a negative diff and fall through to the date formats.
    val diff = ((nowP.timeInMillis - start) / 86_400_000L).toInt()
    return when {
        diff == 0 -> l10n("Today")
        diff == 1 -> l10n("Yesterday")
        diff in 2..6 -> SimpleDateFormat("EEEE", Locale.getDefault()).format(Date(ts))
        sameYear -> SimpleDateFormat("d MMMM", Locale.getDefault()).format(Date(ts))
        else -> SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(ts))
    }
}

fun timeLabel(ts: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))

fun fullTimeLabel(ts: Long): String =
    SimpleDateFormat("EEE d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(ts))

fun hasDevanagari(s: String): Boolean {
    // Only the first 400 characters are scanned, against the Devanagari and Devanagari Extended
    // blocks.
    for (i in 0 until minOf(s.length, 400)) { val c = s[i]; if (c in '\u0900'..'\u097F' || c in '\uA8E0'..'\uA8FF') return true }
    return false
}

private val urlRegex = Regex("""(?i)\b((?:https?://|www\.)[^\s<>"]+[^\s<>".,;:!?)\]}'])""")
fun findUrls(s: String): List<IntRange> {
    // Texts over 8000 characters get no links, and at most 20 ranges are returned.
    if (s.length > 8000) return emptyList()
    return urlRegex.findAll(s).map { it.range }.take(20).toList()
}

/**
 * Branch order sets priority: deleted or invisible-ink messages hide their text, and image
 * attachments win over audio.
 */
fun ChatMsg.snippet(): String = when {
    deleted -> l10n("Message deleted")
    sendFx == SendFx.InvisibleInk -> l10n("Hidden message")
    text.isNotBlank() -> text.replace('\n', ' ').take(160)
    voice != null -> l10n("Voice note")
    nc2Raw?.atts?.any { it.mime.startsWith("image/") } == true -> l10n("Photo")
    nc2Raw?.atts?.any { it.mime.startsWith("audio/") } == true -> l10n("Voice note")
    nc2Raw?.atts?.isNotEmpty() == true -> l10n("File")
    nc2Raw?.loc != null -> l10n("Location")
    else -> l10n("Message")
}
