package com.telriRen.gov.np.core

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

object HubApi {

    const val SITE = "https://hub.example"

    /**
     * Make a site-relative path absolute. Values that already start with "http" are
     * returned unchanged.
     */
    fun abs(path: String): String =
        if (path.startsWith("http")) path else "$SITE$path"

    // ---------- Weather ----------

    /** Forecast for the requested time: time, temperature, icon, condition and rain chance. */
    data class WeatherAt(
        val time: String,
        val temp: Double?,
        val icon: String,
        val condition: String,
        val conditionNe: String,
        val precipProb: Int?,
    )

    data class Weather(
        val place: String,
        val placeNe: String,
        val temp: Double?,
        val condition: String,
        val conditionNe: String,
        val icon: String,
        val high: Double?,
        val low: Double?,
        val attributionText: String,
        val attributionUrl: String,
        val at: WeatherAt?,
        // Extended payload — these fields have defaults.
        val isDay: Boolean = true,
        val feelsLike: Double? = null,
        val humidity: Int? = null,
        val windKmh: Double? = null,
        val windDir: Int? = null,
        val uv: Double? = null,
        val uvMax: Double? = null,
        val sunrise: String = "",
        val sunset: String = "",
        val timezone: String = "",
        val aqi: Air? = null,
        val hourly: List<Hour> = emptyList(),
    ) {
        /**
         * The Nepali label is used only when the app language is "ne" and it is not blank.
         * Otherwise place is shown.
         */
        val placeLabel: String get() = if (AppLanguage.lang == "ne" && placeNe.isNotBlank()) placeNe else place
        val conditionLabel: String get() = if (AppLanguage.lang == "ne" && conditionNe.isNotBlank()) conditionNe else condition
    }

    /**
     * tone and band are taken as the server sends them. Missing text fields read as empty strings.
     */
    data class Air(
        val usAqi: Int?,
        val pm25: Double?,
        val pm10: Double?,
        val o3: Double?,
        val no2: Double?,
        val band: String,
        val bandNe: String,
        val tone: String,
    )

    data class Hour(
        val time: String, val temp: Double?,
        val icon: String, val precipProb: Int?,
        /** Precipitation in mm and the WMO weather code; 0 when the server leaves them out. */
        val precip: Double? = null, val code: Int = 0,
    )

    /**
     * Null for a missing key, a JSON null, or a value optDouble cannot read as a number, which it
     * returns as NaN.
     */
    private fun optNum(o: JSONObject, k: String): Double? =
        if (o.has(k) && !o.isNull(k)) o.optDouble(k).let { if (it.isNaN()) null else it } else null

    /**
     * Example: 27.7172 becomes 277.172, rounds to 277 and yields "27.7".
     */
    fun round1(v: Double): String = ((v * 10).roundToInt() / 10.0).toString()

    /**
     * Weather for a point, or without coordinates when either is null.
     * `t` = epoch-ms of the time to forecast for.
     */
    suspend fun weather(lat: Double?, lon: Double?, atMs: Long? = null): Weather? =
        runCatching {
            // Coordinates are sent only as a pair. If either is null, both are left out and the
            // server picks the place.
            val qs = buildList {
                if (lat != null && lon != null) {
                    add("lat=${round1(lat)}")     // rounded to one decimal
                    add("lon=${round1(lon)}")
                }
                if (atMs != null) add("t=$atMs")
            }.joinToString("&")
            // No "?" is appended when there are no parameters.
            val path = "/v1/weather" + if (qs.isEmpty()) "" else "?$qs"
            // Any request or parse failure in this block makes weather() return null.
            val o = JSONObject(Api.rawJson("GET", path))
            val loc = o.optJSONObject("location")
            val cur = o.optJSONObject("current")
            val today = o.optJSONObject("today")
            val attr = o.optJSONObject("attribution")
            val atObj = o.optJSONObject("at")
            Weather(
                place = loc?.optString("name").orEmpty(),
                placeNe = loc?.optString("name_ne").orEmpty(),
                temp = cur?.let { optNum(it, "temp") },
                condition = cur?.optString("condition").orEmpty(),
                conditionNe = cur?.optString("condition_ne").orEmpty(),
                icon = cur?.optString("icon").orEmpty(),
                high = today?.let { optNum(it, "high") },
                low = today?.let { optNum(it, "low") },
                attributionText = attr?.optString("text").orEmpty(),
                attributionUrl = attr?.optString("url").orEmpty(),
                at = atObj?.let {
                    // Built only when the response has an "at" object. Otherwise at stays null.
                    WeatherAt(
                        time = it.optString("time"),
                        temp = optNum(it, "temp"),
                        icon = it.optString("icon"),
                        condition = it.optString("condition"),
                        conditionNe = it.optString("condition_ne"),
                        precipProb = optNum(it, "precip_prob")?.roundToInt(),
                    )
                },
                // Extended fields — absent values fall back to defaults.
                isDay = cur?.optBoolean("is_day", true) ?: true,
                feelsLike = cur?.let { optNum(it, "feels_like") },
                humidity = cur?.let { optNum(it, "humidity") }?.roundToInt(),
                windKmh = cur?.let { optNum(it, "wind_kmh") },
                windDir = cur?.let { optNum(it, "wind_dir") }?.roundToInt(),
                uv = cur?.let { optNum(it, "uv_index") },
                uvMax = today?.let { optNum(it, "uv_max") },
                sunrise = today?.optString("sunrise").orEmpty(),
                sunset = today?.optString("sunset").orEmpty(),
                timezone = o.optString("timezone").orEmpty(),
                aqi = o.optJSONObject("aqi")?.let { a ->
                    Air(
                        usAqi = optNum(a, "us_aqi")?.roundToInt(),
                        pm25 = optNum(a, "pm2_5"), pm10 = optNum(a, "pm10"),
                        o3 = optNum(a, "o3"), no2 = optNum(a, "no2"),
                        band = a.optString("band").orEmpty(),
                        bandNe = a.optString("band_ne").orEmpty(),
                        tone = a.optString("tone").orEmpty(),
                    )
                },
                hourly = o.optJSONArray("hourly")?.let { arr ->
                    (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { h ->
                        Hour(
                            h.optString("time"), optNum(h, "temp"),
                            h.optString("icon"), optNum(h, "precip_prob")?.roundToInt(),
                            optNum(h, "precip"), optNum(h, "code")?.roundToInt() ?: 0,
                        )
                    }
                } ?: emptyList(),
            )
        }.getOrNull()

    // ---------- Nearest place ----------

    data class NearestPlace(
        val name: String,
        val level: String,
        val distanceM: Double?,
    )

    /**
     * Nearest named place for a point, in the given language. Null when the server
     * returns no name or the request fails.
     */
    suspend fun nearestPlace(lat: Double, lon: Double, lang: String?): NearestPlace? =
        runCatching {
            // A null lang leaves the key out of the body, because org.json's put with a null value
            // removes the mapping.
            val body = JSONObject()
                .put("lat", lat).put("lon", lon).put("lang", lang).toString()
            val o = JSONObject(Api.rawJson("POST", "/v1/places/nearest", body))
            // A JSON null name is treated as empty, so the result is null instead of a place.
            val name = if (o.isNull("name")) "" else o.optString("name")
            if (name.isBlank()) null
            else NearestPlace(
                name = name,
                level = o.optString("level"),
                distanceM = optNum(o, "distance_m"),
            )
        }.getOrNull()

    // ---------- Hero ----------

    data class HeroPlace(
        val title: String,
        val url: String,
    )

    data class Hero(
        val id: String,
        val title: String,
        val artist: String,
        val license: String,
        val page: String,
        val src: String,
        /** width(px) → absolute URL, from the server-built srcset when present. */
        val renditions: Map<Int, String>,
        /** The photographed place; null when it has no title. */
        val place: HeroPlace?,
    ) {
        /** Smallest rendition that still covers [minWidthPx] physical px; else the largest. */
        fun urlFor(minWidthPx: Int): String {
            val sorted = renditions.toSortedMap()
            // Entries are checked in ascending width. With {640, 1280, 1920} and 1000 px this
            // picks 1280, and with 2500 px it falls through to 1920.
            sorted.entries.firstOrNull { it.key >= minWidthPx }?.let { return it.value }
            // When the biggest is still smaller than the target, take it; if the renditions
            // map is empty, fall back to the server's default src.
            return sorted.entries.lastOrNull()?.value ?: abs(src)
        }
    }

    /**
     * Today's hero image, with credit and srcset, as served by the hub.
     * Null when there is no `src` or the request fails.
     */
    suspend fun hero(): Hero? =
        runCatching {
            val o = JSONObject(Api.rawJson("GET", "/v1/hero"))
            // A blank src ends the whole call with null before any other field is read.
            val src = o.optString("src").also { if (it.isBlank()) return@runCatching null }

            // Parse the `srcset` the server already built into a width→url map.
            val renditions = mutableMapOf<Int, String>()
            // Each comma-separated srcset entry must be exactly "url widthw". For example
            // "/img/a.jpg 640w" maps 640 to the absolute URL. Entries with an "x" descriptor, no
            // descriptor or a non-numeric width are skipped, and a repeated width keeps the last
            // URL.
            o.optString("srcset").split(",").forEach { part ->
                val pieces = part.trim().split(Regex("\\s+"))
                if (pieces.size == 2 && pieces[1].endsWith("w")) {
                    pieces[1].dropLast(1).toIntOrNull()?.let { w -> renditions[w] = abs(pieces[0]) }
                }
            }
            // Without any usable srcset entry, src is filed under 1280, so a Hero from here always
            // has at least one rendition.
            if (renditions.isEmpty()) renditions[1280] = abs(src)

            val placeObj = o.optJSONObject("place")
            Hero(
                id = o.optString("id"),
                title = o.optString("title"),
                artist = o.optString("artist"),
                license = o.optString("license"),
                page = o.optString("page"),
                src = src,
                renditions = renditions,
                place = placeObj?.let {
                    // A place without a title is dropped, so a non-null place always has a title.
                    HeroPlace(title = it.optString("title"), url = it.optString("url"))
                }?.takeIf { it.title.isNotBlank() },
            )
        }.getOrNull()

    // ---------- Search suggest ----------

    data class Suggestion(
        val title: String,
        val sub: String,
        val type: String,
        val url: String,
        /** Only kept when it is an https:// URL; null otherwise. */
        val image: String?,
    )

    /**
     * Suggestions for a partial query, read from the response's `items` array.
     *
     * Failure collapses to an empty list.
     */
    suspend fun suggest(q: String): List<Suggestion> =
        runCatching {
            // The query is form-encoded, so a space is sent as "+" and "&" cannot split the
            // parameter.
            val path = "/v1/search/suggest?q=" + URLEncoder.encode(q, "UTF-8")
            val o = JSONObject(Api.rawJson("GET", path))
            // A response without an items array gives an empty list, the same as a failed request.
            val arr = o.optJSONArray("items") ?: return@runCatching emptyList<Suggestion>()
            (0 until arr.length()).mapNotNull { i ->
                val s = arr.optJSONObject(i) ?: return@mapNotNull null
                val title = s.optString("title")
                val url = s.optString("url")
                // Rows without a title or url are dropped before the limit of 6, so up to 6 usable
                // rows can still come back.
                if (title.isBlank() || url.isBlank()) return@mapNotNull null
                Suggestion(
                    title = title,
                    sub = s.optString("sub"),
                    type = s.optString("type"),
                    url = url,
                    image = s.optString("image").takeIf { it.startsWith("https://") },
                )
            }.take(6)   // at most 6 rows
        }.getOrDefault(emptyList())
}
