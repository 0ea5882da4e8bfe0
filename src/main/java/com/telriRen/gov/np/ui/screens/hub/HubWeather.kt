/*
 * Shows the hub's weather card: it resolves a place and its weather, then renders time, dates,
 * current conditions, air quality and an expandable detail panel. refreshWeather is the only code
 * that writes the weather fields on HubState: weather, weatherPlace, weatherFix, myLocation and
 * weatherLoading. The card reads those fields back on each composition. A refresh is started by
 * the refresh button, by a pick from the city menu, or by a passive location update through
 * MovedReload; nothing here stops two refreshes from overlapping. The small helpers pick icons,
 * gradients, labels and digits, so the card and its detail panel agree on formatting and language.
 */
package com.telriRen.gov.np.ui.screens.hub

import android.Manifest
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Dehaze
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Grain
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material.icons.filled.ModeNight
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Thunderstorm
import androidx.compose.material.icons.filled.Umbrella
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.WbCloudy
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.WbTwilight
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.AppLanguage
import com.telriRen.gov.np.core.HubApi
import com.telriRen.gov.np.core.NepaliCalendar
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.screens.nepgo.NgLocation
import com.telriRen.gov.np.ui.screens.nepgo.rememberNow
import com.telriRen.gov.np.ui.theme.Tokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

/** Reverse-geocodes the fix to a place name, skipping blank or purely numeric
 *  parts. Falls back to null (caller picks a label). */
private suspend fun geocodeName(ctx: Context, loc: android.location.Location): String? =
    withContext(Dispatchers.IO) {
        // Without a geocoder backend there is nothing to ask, so the result is null and the caller
        // falls through to its next label source.
        if (!Geocoder.isPresent()) return@withContext null
        // runCatching turns any geocoder failure, such as an I/O error, into null rather than
        // breaking the whole refresh.
        runCatching {
            @Suppress("DEPRECATION")
            val a = Geocoder(ctx, Locale.getDefault()).getFromLocation(loc.latitude, loc.longitude, 1)
                ?.firstOrNull() ?: return@runCatching null
            // Takes the first of feature, sub-locality and locality that is not blank and not made
            // only of digits, '+', spaces and hyphens; for example, a house number like "12-4" is
            // skipped. If all three fail, the result is null.
            listOf(a.featureName, a.subLocality, a.locality)
                .firstOrNull { !it.isNullOrBlank() && it.matches(Regex("^[0-9+ -]+$")).not() }
        }.getOrNull()
    }

/** Resolves the weather for the current location fix. Falls back to the
 *  chosen city when a fix isn't available. */
suspend fun HubState.refreshWeather(ctx: Context) {
    // Loads the city table before anything else, because the no-fix branch reads
    // HubCities.selected.
    HubCities.load(ctx)
    // The flag is set before any I/O; the card uses it to show a spinner, to disable the refresh
    // button and to hold back the "unavailable" message.
    weatherLoading = true
    // The finally block clears the loading flag even when a lookup throws or the coroutine is
    // cancelled, so the spinner cannot stick.
    try {
        // A fix is sought only with permission: first the last known position, then
        // NgLocation.current with 6_000L. Without permission the fix is null and the city branch
        // runs.
        val fix = if (NgLocation.granted(ctx)) NgLocation.last(ctx) ?: NgLocation.current(ctx, 6_000L) else null
        // myLocation is overwritten on every refresh, including with null when no fix was found.
        myLocation = fix
        if (fix != null) {
            // A null from HubApi.weather leaves the previous weather in place, so a failed fetch
            // keeps stale data on screen instead of blanking the card.
            val w = HubApi.weather(fix.latitude, fix.longitude)
            if (w != null) weather = w
            // weatherFix records the fix even when the weather fetch failed.
            weatherFix = fix
            // Title: the nearest known place in the app language, then the
            // geocoder's locality, then the provider's place label.
            weatherPlace = HubApi.nearestPlace(fix.latitude, fix.longitude, AppLanguage.lang)?.name
                ?: geocodeName(ctx, fix)
                ?: w?.placeLabel
                ?: ""
        } else {
            // With no fix, the user's selected city supplies both the coordinates and the title.
            val c = HubCities.selected
            // Cleared so that no earlier fix is kept alongside city-based weather.
            weatherFix = null
            val w = HubApi.weather(c.lat, c.lon)
            if (w != null) weather = w
            // The city label is set even when the fetch fails, so the title follows the chosen
            // city.
            weatherPlace = c.label
        }
    } finally {
        weatherLoading = false
    }
}

/** The backend's icon bucket -> Material icon, with substring fallbacks. */
fun weatherIcon(icon: String, day: Boolean = true): ImageVector = when (icon) {
    "sun" -> if (day) Icons.Filled.WbSunny else Icons.Filled.NightsStay
    "moon" -> Icons.Filled.NightsStay
    "partly" -> if (day) Icons.Filled.WbCloudy else Icons.Filled.ModeNight
    "partly-night" -> Icons.Filled.ModeNight
    "cloud" -> Icons.Filled.Cloud
    "fog" -> Icons.Filled.Dehaze
    "rain" -> Icons.Filled.Umbrella
    "drizzle" -> Icons.Filled.Grain
    "thunder" -> Icons.Filled.Thunderstorm
    "snow" -> Icons.Filled.AcUnit
    else -> if (icon.contains("thunder")) Icons.Filled.Thunderstorm
    else if (icon.contains("rain") || icon.contains("shower")) Icons.Filled.Umbrella
    else if (icon.contains("cloud")) Icons.Filled.Cloud else if (day) Icons.Filled.WbSunny else Icons.Filled.NightsStay
}

/** The condition label in the app language — the provider's English string
 *  is the fallback. */
private fun conditionLabel(w: HubApi.Weather): String {
    val lang = AppLanguage.lang
    // Nepali uses the provider's Nepali text and falls back to the English condition when that
    // text is blank.
    if (lang == "ne") return w.conditionNe.ifBlank { w.condition }
    // Hindi maps the icon bucket to fixed phrases; unknown buckets keep the provider's English
    // condition.
    if (lang == "hi") return when (w.icon) {
        "sun" -> if (w.isDay) "साफ़ आसमान" else "साफ़ रात"
        "moon" -> "साफ़ रात"; "partly", "partly-night" -> "आंशिक बादल"
        "cloud" -> "बादल"; "fog" -> "कोहरा"; "rain" -> "बारिश"
        "drizzle" -> "बूंदाबांदी"; "thunder" -> "आंधी-तूफ़ान"; "snow" -> "बर्फ़बारी"
        else -> w.condition
    }
    // Every language other than ne and hi, English included, gets the provider string unchanged.
    return w.condition
}

/** Condition-aware sky gradient (top → bottom) for the weather card. */
private fun skyGradient(icon: String, isDay: Boolean): List<Color> = when {
    // Snow is checked first, so it gets the same gradient by day and by night.
    icon == "snow" -> listOf(Color(0xFF7F96AE), Color(0xFFA9BCD0))
    icon == "fog" || icon == "cloud" -> if (isDay) listOf(Color(0xFF5D6D7E), Color(0xFF8A9CAE))
        else listOf(Color(0xFF2B3542), Color(0xFF465566))
    icon == "thunder" || icon == "rain" || icon == "drizzle" -> if (isDay) listOf(Color(0xFF34495E), Color(0xFF4B4F8A))
        else listOf(Color(0xFF1C2433), Color(0xFF2E2F5E))
    // The bright day sky is used only for buckets not matched above, and only by day; "partly" by
    // day lands here, while "moon" and "partly-night" always take the night gradient.
    isDay && icon != "moon" && icon != "partly-night" ->
        listOf(Color(0xFF2D7DD2), Color(0xFF5BB5EA))
    else -> listOf(Color(0xFF0B1A3A), Color(0xFF213565))
}

/**
 * Upper bounds are inclusive and are tested in ascending order, so 100 is moderate and 101 falls
 * into the sensitive-groups band; anything above 300, and nothing less, is hazardous. Each band
 * carries a colour and a label in each of the three languages.
 */
private fun airBand(aqi: Int) = when {
    aqi <= 50 -> AirBand(Color(0xFF34D399), "Good air", "राम्रो हावा", "अच्छी हवा")
    aqi <= 100 -> AirBand(Color(0xFFFACC15), "Moderate air", "मध्यम हावा", "मध्यम हवा")
    aqi <= 150 -> AirBand(Color(0xFFFB923C), "Unhealthy air for sensitive groups",
        "संवेदनशीलका लागि अस्वस्थ हावा",
        "संवेदनशील लोगों के लिए अस्वास्थ्यकर हवा")
    aqi <= 200 -> AirBand(Color(0xFFEF4444), "Unhealthy air", "अस्वस्थ हावा", "अस्वास्थ्यकर हवा")
    aqi <= 300 -> AirBand(Color(0xFFA855F7), "Very unhealthy air", "धेरै अस्वस्थ हावा",
        "बहुत अस्वास्थ्यकर हवा")
    else -> AirBand(Color(0xFF9F1239), "Hazardous air", "खतरनाक हावा", "खतरनाक हवा")
}

/** Wind direction in the app language's compass words. */
private fun compass(deg: Int): String {
    // Normalises the angle into 0..359, adds 22 so that each 45° sector is centred on its point,
    // and wraps index 8 back to 0. Example: -90 → 270 → 292/45 = 6 → "W"; 350 → 372/45 = 8 → 0 →
    // "N"; 23 → 45/45 = 1 → "NE".
    val i = (((deg % 360) + 360) % 360 + 22) / 45 % 8
    val en = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    val ne = listOf("उ", "उपू", "पू", "दपू", "द", "दप", "प", "उप")
    // Any language other than "en" takes the Devanagari list.
    return if (AppLanguage.lang == "en") en[i] else ne[i]  // hi shares nepali's glyphs
}

/* Digits follow the app language (en/ne); hi is left untouched — see toDevanagari. */
internal fun String.dig() = if (AppLanguage.lang == "ne") NepaliCalendar.toDevanagari(this) else this
/** Whole degrees with the degree sign, e.g. 23.4 → "23°" ("२३°" in Nepali); "–" when unknown. */
internal fun Double?.deg(): String = if (this == null) "–" else "${roundToInt()}°".dig()
/**
 * Values of 10 or more are rounded to whole numbers and smaller ones keep one decimal, e.g. 12.6 →
 * "13", 7.84 → "7.8". Locale.US guarantees a '.' separator before dig converts the digits.
 */
private fun Double.one() = (if (this >= 10) roundToInt().toString() else "%.1f".format(Locale.US, this)).dig()

/* ───── weather card ───── */

@Composable
internal fun WeatherCard(st: HubState) {
    // ctx is used for permission checks, the city table and every refresh launched from this card.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    /* Ticking clock for the time/date header. */
    val now = rememberNow()
    // expanded toggles the detail panel; cityMenu controls the city dropdown. Both survive
    // recomposition but reset when the card leaves composition.
    var expanded by remember { mutableStateOf(false) }
    var cityMenu by remember { mutableStateOf(false) }
    // The permission is re-read on each composition, so after the user grants access the card
    // switches from city mode to location mode.
    val hasLoc = NgLocation.granted(ctx)
    /* Make sure the city table is loaded. */
    LaunchedEffect(Unit) { HubCities.load(ctx) }

    // Only a granted result bumps HubCache.reloadTick; a denial changes nothing.
    val granter = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (NgLocation.granted(ctx)) HubCache.reloadTick++
    }

    /* Follow passive location updates while location access is granted. */
    MovedReload(st, hasLoc)

    // st.weather may be null before the first successful fetch; the code below handles both cases.
    val w = st.weather
    /* Display in the place's own timezone. */
    val tz = w?.timezone?.takeIf { it.isNotBlank() }?.let(TimeZone::getTimeZone) ?: TimeZone.getDefault()
    val lang = AppLanguage.lang
    // The clock uses the place's timezone when the weather reports a non-blank one, otherwise the
    // device zone. Locale.US keeps the digits ASCII so that dig can convert them for Nepali.
    val time = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = tz }.format(Date(now))
    val loc = when (lang) { "ne" -> Locale("ne", "NP"); "hi" -> Locale("hi", "IN"); else -> Locale.ENGLISH }
    val gregDate = SimpleDateFormat("EEEE, d MMMM yyyy", loc).apply { timeZone = tz }.format(Date(now))
    // Only Nepali asks for Nepali output from NepaliCalendar; Hindi and English both pass "en".
    val bsDate = NepaliCalendar.formatDate(Date(now), lang.takeIf { it == "ne" } ?: "en", NepaliCalendar.Style.LONG)

    // With no weather yet, the card assumes daytime for its gradient.
    val day = w?.isDay ?: true
    val grad = skyGradient(w?.icon.orEmpty(), day)
    val fg = Color.White
    val sub = Color(0xD9FFFFFF)

    // The card can only be tapped to expand once weather exists; animateContentSize animates the
    // height change when the details open.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(22.dp)).background(Brush.linearGradient(grad))
            .clickable(enabled = w != null) { expanded = !expanded }
            .animateContentSize().padding(16.dp)
    ) {
        /* Location row — place name (a city picker without location access)
         *  and the refresh button. */
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon shows whether the place comes from a location fix or a chosen city.
            Icon(if (hasLoc) Icons.Filled.NearMe else Icons.Filled.LocationCity, null, Modifier.size(16.dp), fg)
            Spacer(Modifier.width(6.dp))
            Box(Modifier.weight(1f)) {
                // The city picker opens only when there is no location access; with a fix, the
                // title is not tappable.
                Row(Modifier.clickable(enabled = !hasLoc) { cityMenu = true },
                    verticalAlignment = Alignment.CenterVertically) {
                    // A blank place shows a "finding" hint in location mode, or the selected
                    // city's label without location access.
                    Text(st.weatherPlace.ifBlank {
                        if (hasLoc) nl("Finding your place…", "स्थान खोज्दै…", "स्थान खोज रहे हैं…")
                        else HubCities.selected.label
                    },
                        color = fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (!hasLoc) Icon(Icons.Filled.ExpandMore, nl("Choose city", "सहर छान्नुहोस्", "शहर चुनें"), Modifier.size(18.dp), fg)
                }
                // The menu lists every city in HubCities.ALL and ticks the one whose id matches
                // the current selection.
                DropdownMenu(expanded = cityMenu, onDismissRequest = { cityMenu = false },
                    containerColor = Tokens.bgSurface) {
                    HubCities.ALL.forEach { c ->
                        DropdownMenuItem(
                            text = { Text(if (AppLanguage.lang == "ne") c.ne else c.en, color = Tokens.text) },
                            leadingIcon = {
                                if (c.id == HubCities.selected.id) Icon(Icons.Filled.Check, null,
                                    tint = Tokens.accent, modifier = Modifier.size(18.dp))
                            },
                            onClick = {
                                cityMenu = false
                                HubCities.select(ctx, c)
                                st.weatherPlace = c.label
                                scope.launch { st.refreshWeather(ctx) }
                            })
                    }
                }
            }
            // The button is disabled while weatherLoading is set, so repeated taps cannot stack
            // refreshes; during loading it shows a spinner instead of the icon.
            Box(
                Modifier.size(34.dp).clip(CircleShape).background(Color(0x26FFFFFF))
                    .clickable(enabled = !st.weatherLoading) { scope.launch { st.refreshWeather(ctx) } },
                contentAlignment = Alignment.Center
            ) {
                if (st.weatherLoading) CircularProgressIndicator(Modifier.size(16.dp), fg, strokeWidth = 2.dp)
                else Icon(Icons.Filled.Refresh, nl("Refresh", "ताजा गर्नुहोस्", "रीफ़्रेश करें"), Modifier.size(18.dp), fg)
            }
        }
        // The "use my location" link appears only while permission is missing and requests coarse
        // and fine location together.
        if (!hasLoc) {
            Text(nl("Use my location", "मेरो स्थान प्रयोग गर्नुहोस्", "मेरा स्थान इस्तेमाल करें"),
                color = fg, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 2.dp).clip(RoundedCornerShape(6.dp))
                    .clickable { granter.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)) }.padding(vertical = 4.dp))
        }

        Spacer(Modifier.height(10.dp))

        /* Big time + date */
        Row(verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                Text(time.dig(), color = fg, fontSize = 44.sp, fontWeight = FontWeight.SemiBold, lineHeight = 46.sp)
                Text(gregDate, color = sub, fontSize = 13.5.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (bsDate.isNotBlank())
                    Text(bsDate, color = sub, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The icon and large temperature appear only when a temperature is known; a weather
            // object with a null temp shows neither.
            if (w != null && w.temp != null) {
                Column(horizontalAlignment = Alignment.End) {
                    Icon(weatherIcon(w.icon, w.isDay), null, Modifier.size(40.dp), fg)
                    Text(w.temp.deg(), color = fg, fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        /* Real weather */
        if (w != null && w.temp != null) {
            Spacer(Modifier.height(6.dp))
            // The high/low suffix needs both values; if either is missing, the suffix is empty.
            val hl = if (w.high != null && w.low != null)
                " · " + nl("H", "अधि", "अधि") + " " + w.high.deg() + "  " + nl("L", "न्यू", "न्यू") + " " + w.low.deg()
            else ""
            Text("${w.temp.deg()} ${conditionLabel(w)}$hl", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // The air row appears only when the weather carries a US AQI value, which airBand maps
            // to a colour and a label.
            w.aqi?.usAqi?.let { aq ->
                val band = airBand(aq)
                Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(9.dp).clip(CircleShape).background(band.color))
                    Spacer(Modifier.width(6.dp))
                    Text("${nl(band.en, band.ne, band.hi)} (AQI ${aq.toString().dig()})",
                        color = sub, fontSize = 13.sp)
                }
            }
            // The "tap for details" hint hides once the panel is open; the panel's own bottom icon
            // signals that it can collapse.
            if (!expanded)
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(nl("Tap for details", "विवरणका लागि थिच्नुहोस्", "विवरण के लिए टैप करें"), color = sub, fontSize = 12.sp)
                    Icon(Icons.Filled.ExpandMore, null, Modifier.size(16.dp), sub)
                }
            // Details is composed only while expanded, with a combined expand-and-fade animation
            // in both directions.
            AnimatedVisibility(expanded, enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()) {
                Details(w)
            }
        } else if (!st.weatherLoading && w == null) {
            // This message appears only when loading has finished with no weather at all; a
            // weather with a null temp falls into neither branch and shows nothing here.
            Spacer(Modifier.height(6.dp))
            Text(nl("Weather isn't available right now.", "अहिले मौसम उपलब्ध छैन।", "अभी मौसम उपलब्ध नहीं है।"),
                color = sub, fontSize = 13.sp)
        }
    }
}

/** True when the hour's "HH:mm" lies between sunrise and sunset; also true
 *  when either time is missing. */
internal fun hourIsDay(time: String, w: HubApi.Weather): Boolean {
    // The hour string may carry a date prefix, as in "…T06:30"; only the last five characters are
    // compared.
    val hm = time.takeLast(5)  // "HH:mm"
    // If any time is too short to hold "HH:mm", the hour counts as day.
    if (w.sunrise.length < 5 || w.sunset.length < 5 || hm.length < 5) return true
    // Zero-padded "HH:mm" strings sort like times, so a plain string comparison works: "06:30" ≥
    // "05:45" and < "18:20" gives day. Sunrise is inclusive and sunset exclusive.
    return hm >= w.sunrise.takeLast(5) && hm < w.sunset.takeLast(5)
}

@Composable
private fun Details(w: HubApi.Weather) {
    val fg = Color.White
    val sub = Color(0xD9FFFFFF)
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        HorizontalDivider(color = Color(0x33FFFFFF))

        /* Hourly outlook — next 24h. */
        if (w.hourly.isNotEmpty()) {
            // At most the first 24 hourly entries are shown, and only when the list is non-empty.
            val rows = w.hourly.take(24)
            LazyRow(Modifier.padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                items(rows) { h ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.widthIn(min = 48.dp)) {
                        Text(when {
                            // The first entry is labelled "now", found by identity with
                            // rows.first().
                            h === rows.first() -> nl("Now", "अब", "अभी")
                            else -> {
                                val hm = h.time.takeLast(5)
                                // The hour is parsed from "HH"; a short or non-numeric value
                                // becomes 0 and is therefore shown as midnight.
                                val hh0 = if (hm.length >= 5) hm.substring(0, 2).toIntOrNull() ?: 0 else 0
                                // Midnight gets its own label, because the 12-hour formula below
                                // would pair 12 with the AM suffix.
                                if (hh0 == 0) nl("12 AM", "१२ बजे", "रात 12")
                                else {
                                    // Maps 0–23 onto 1–12: 13 → (24 % 12) + 1 = 1, and 12 → (23 %
                                    // 12) + 1 = 12. Noon reaches PM because 12 is not < 12.
                                    val hh = ((hh0 + 11) % 12) + 1
                                    val ap = if (hh0 < 12) nl("AM", "बि", "प") else nl("PM", "दि", "म")
                                    "$hh $ap".dig()
                                }
                            }
                        }, color = sub, fontSize = 11.sp, maxLines = 1)
                        // Each hour works out its own day or night from the sunrise and sunset
                        // strings, not from the current isDay.
                        val day = hourIsDay(h.time, w)
                        // A blank hourly icon falls back to "sun" or "moon", which weatherIcon
                        // then maps by the day flag.
                        val ic = h.icon.ifBlank { if (day) "sun" else "moon" }
                        Icon(weatherIcon(ic, day), null, Modifier.size(24.dp), fg)
                        Text(h.temp.deg(), color = fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // Precipitation is shown only when it is positive and the hour's code is
                        // at least 50.
                        if (h.precip != null && h.precip > 0 && h.code >= 50)
                            Text("${h.precip.one()} mm".dig(), color = sub, fontSize = 10.sp)
                    }
                }
            }
            HorizontalDivider(color = Color(0x33FFFFFF))
        }

        Spacer(Modifier.height(10.dp))
        // Each entry is icon, label and value. Entries are added only when their data exists, so
        // the grid shrinks to whatever is known.
        val items = buildList {
            w.feelsLike?.let { add(Triple(Icons.Filled.LightMode, nl("Feels like", "महसुस", "महसूस"), it.deg())) }
            w.humidity?.let { add(Triple(Icons.Filled.WaterDrop, nl("Humidity", "आर्द्रता", "नमी"), it.toString().dig() + "%")) }
            w.windKmh?.let { add(Triple(Icons.Filled.Air, nl("Wind", "हावा", "हवा"),
                "${it.one()} km/h${w.windDir?.let { d -> " ${compass(d)}" }.orEmpty()}")) }
            // The UV row joins the current and maximum values with " · ", omitting whichever is
            // null.
            if (w.uv != null || w.uvMax != null) add(Triple(Icons.Filled.WbSunny, nl("UV index", "UV सूचकांक", "UV सूचकांक"),
                listOfNotNull(w.uv?.one(), w.uvMax?.let { nl("max ", "अधिकतम ", "अधिकतम ") + it.one() }).joinToString(" · ")))
            // Shown when either time is present; a missing one leaves that side of the slash
            // empty.
            if (w.sunrise.isNotBlank() || w.sunset.isNotBlank()) add(Triple(Icons.Filled.WbTwilight, nl("Sunrise / sunset", "सूर्योदय / सूर्यास्त", "सूर्योदय / सूर्यास्त"), "${w.sunrise.dig()} / ${w.sunset.dig()}"))
        }
        // Items are laid out two per row; chunked(2) leaves a single item in the last row when the
        // count is odd.
        items.chunked(2).forEach { pair ->
            Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
                pair.forEach { (ic, label, value) ->
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        Icon(ic, null, Modifier.size(16.dp), sub)
                        Spacer(Modifier.width(6.dp))
                        Column {
                            Text(label, color = sub, fontSize = 11.5.sp)
                            Text(value, color = fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                // The filler spacer keeps a lone item at half width instead of stretching it
                // across the row.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }

        /* Pollutants row (µg/m³). */
        w.aqi?.let { a ->
            val parts = listOfNotNull(a.pm25?.let { "PM2.5" to it }, a.pm10?.let { "PM10" to it },
                a.o3?.let { "O₃" to it }, a.no2?.let { "NO₂" to it })
            // The pollutant heading and row appear only if at least one of PM2.5, PM10, O₃ or NO₂
            // is present; each gets an equal-width column.
            if (parts.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(nl("Air pollutants (µg/m³)", "वायु प्रदूषक (µg/m³)", "वायु प्रदूषक (µg/m³)"), color = sub, fontSize = 11.5.sp)
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                    parts.forEach { (n, v) ->
                        Column(Modifier.weight(1f)) {
                            Text(n, color = sub, fontSize = 11.sp)
                            Text(v.one(), color = fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        /* Data source attribution. */
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(nl("Weather & air data: Open-Meteo (CC BY 4.0)",
                "मौसम र हावाको डेटा: Open-Meteo (CC BY 4.0)",
                "मौसम और हवा का डेटा: Open-Meteo (CC BY 4.0)"),
                color = sub, fontSize = 10.5.sp, modifier = Modifier.weight(1f))
            Icon(Icons.Filled.ExpandLess, null, Modifier.size(16.dp), sub)
        }
    }
}

/** While location access is granted, listens for passive location updates
 *  (30 s / 200 m) and refreshes the weather when the device moves. */
@Composable private fun MovedReload(st: HubState, granted: Boolean) {
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    // Keyed on granted, so the listener is registered when access appears and torn down when it
    // goes away or the card leaves composition.
    DisposableEffect(granted) {
        // Without permission, no listener is registered and the dispose step does nothing.
        if (!granted) return@DisposableEffect onDispose {}
        // Each update received launches a full refreshWeather in this composable's scope, which is
        // cancelled when the card leaves composition.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                scope.launch { st.refreshWeather(ctx) }
            }
        }
        // Passive updates only relay fixes that other requests produce, at least 30 000 ms and 200
        // m apart. runCatching drops a registration failure, leaving the card without automatic
        // reloads.
        runCatching { lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 30_000, 200f, listener, Looper.getMainLooper()) }
        // The listener is removed on dispose so that no updates reach a card that is gone.
        onDispose { lm.removeUpdates(listener) }
    }
}
