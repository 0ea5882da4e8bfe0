package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.ui.graphics.vector.ImageVector
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.NepGoApi
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToLong
import org.json.JSONObject

/** NepGo's shared text, time, money and state helpers, and its small shared types. */

/** Nepal time (UTC+5:45): schedules, clocks and night fares follow it. */
val nptZone: ZoneId = ZoneId.of("Asia/Kathmandu")

/** User-facing text for a failed call: the server's reason, a connection hint, or a plain fallback. */
fun errText(t: Throwable): String = when (t) {
    is Api.ServerError -> t.message?.let { m ->
        // The backend sends {"error": "..."} bodies; show just the reason.
        runCatching { JSONObject(m).optString("error").takeIf { it.isNotBlank() } }.getOrNull() ?: m
    } ?: "Request failed (${t.code})."
    is IOException -> "Couldn't reach NepGo. Check your connection and try again."
    else -> t.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Please try again."
}

@JvmName("errTextOf")
fun Throwable.errText(): String = errText(this)

/** True when the server refused because prerequisites (documents, approval) are missing. */
fun Throwable.isPrecondition(): Boolean = this is Api.ServerError && code == 412

/** NPR amount text, e.g. "NPR 1,250"; a dash when unknown. */
fun money(v: Double?): String = if (v == null) "—" else "NPR " + String.format(Locale.US, "%,d", v.roundToLong())

@JvmName("moneyOf")
fun Double?.money(): String = money(this)

/** First letter upper-cased; empty for null. */
fun cap(s: String?): String = s.orEmpty().replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString() }

@JvmName("capOf")
fun String?.cap(): String = cap(this)

/** Distance text: metres under 1 km, else km with one decimal. */
fun km(v: Double): String = if (v < 1.0) "${(v * 1000).roundToLong()} m" else String.format(Locale.US, "%.1f km", v)

/** HH:mm in Nepal time. */
fun clock(ms: Long): String = DateTimeFormatter.ofPattern("HH:mm", Locale.US).format(Instant.ofEpochMilli(ms).atZone(nptZone))

/** "Today", "Yesterday" or "3 Mar 2025", in Nepal time. */
fun dayLabel(ms: Long): String {
    val d = Instant.ofEpochMilli(ms).atZone(nptZone).toLocalDate()
    val today = LocalDate.now(nptZone)
    return when (d) {
        today -> "today"
        today.minusDays(1) -> "yesterday"
        else -> d.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US))
    }
}

/** Today's date in Nepal as yyyy-MM-dd. */
fun todayIso(): String = LocalDate.now(nptZone).toString()

/** The first word of a name; "your rider/driver" style callers pass null safely. */
fun firstName(name: String?): String = name?.trim()?.split(Regex("\\s+"))?.firstOrNull()?.takeIf { it.isNotEmpty() } ?: "them"

/** Night fares apply from 21:00 to 06:00 Nepal time. */
fun isNightAt(ms: Long): Boolean = Instant.ofEpochMilli(ms).atZone(nptZone).hour.let { it >= 21 || it < 6 }

/** "Today 14:30", "Tomorrow 07:00" or "Sat 3 Mar, 09:15", in Nepal time. */
fun scheduleLabel(ms: Long): String {
    val z = Instant.ofEpochMilli(ms).atZone(nptZone)
    val today = LocalDate.now(nptZone)
    val t = clock(ms)
    return when (z.toLocalDate()) {
        today -> "Today $t"
        today.plusDays(1) -> "Tomorrow $t"
        else -> z.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.US)) + ", $t"
    }
}

/** Fares are quoted in steps of NPR 5. */
fun round5(v: Double): Double = (v / 5.0).roundToLong() * 5.0

/** A document's state: missing, expired by its expiry date, else from its review status. */
internal fun docState(d: NepGoApi.KycDoc?): KycState {
    if (d == null) return KycState.Missing
    val expired = d.expires_on?.let { runCatching { LocalDate.parse(it).isBefore(LocalDate.now(nptZone)) }.getOrNull() } == true
    if (expired) return KycState.Expired
    return when (d.status) {
        "approved" -> KycState.Approved
        "rejected" -> KycState.Rejected
        "expired" -> KycState.Expired
        "added" -> KycState.Added
        else -> KycState.Pending
    }
}

/** The state of an unmet need, as a chip shows it. */
internal fun NepGoApi.Need.needState(): KycState = when (state) {
    "pending" -> KycState.Pending
    "rejected" -> KycState.Rejected
    "expired" -> KycState.Expired
    else -> KycState.Missing
}

/** What a map pin stands for. */
enum class PinKind { Me, Pickup, Drop, Driver, Car }

/** One bottom-bar tab of a NepGo shell. */
data class NgTab(val key: String, val label: String, val icon: ImageVector)
