/*
 * Backend stand-in: the Hub's endpoints (weather, nearest place, hero photo, search suggestions).
 * Places are a small gazetteer kept in memory; weather readings and hero photos are whatever was
 * stored into [Backend.weatherByPlace] and [Backend.heroes] (no weather service can be had here).
 */
package backend

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse

/** A named place with its level ("city", "district", …) and coordinates. */
data class Place(val name: String, val nameNe: String, val level: String, val lat: Double, val lon: Double)

/** Great-circle distance in metres. */
internal fun metresBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    fun rad(d: Double) = Math.toRadians(d)
    val h = sin(rad(lat2 - lat1) / 2).pow(2) + cos(rad(lat1)) * cos(rad(lat2)) * sin(rad(lon2 - lon1) / 2).pow(2)
    return 2 * 6_371_000.0 * asin(sqrt(h))
}

internal fun Backend.nearest(lat: Double, lon: Double): Place? = places.minByOrNull { metresBetween(lat, lon, it.lat, it.lon) }

internal fun Backend.hubRoutes(c: Backend.Call, me: String): MockResponse? {
    val p = c.path
    return when {
        c.method == "GET" && p == "/v1/weather" -> {
            val lat = c.query("lat")?.toDoubleOrNull(); val lon = c.query("lon")?.toDoubleOrNull()
            val place = (if (lat != null && lon != null) nearest(lat, lon) else places.firstOrNull())
                ?: return Backend.json(404, buildJsonObject { put("error", "no_place") })
            val reading = weatherByPlace[place.name] ?: JsonObject(emptyMap())
            Backend.json(200, JsonObject(reading + mapOf("location" to buildJsonObject {
                put("name", place.name); put("name_ne", place.nameNe)
            })))
        }
        c.method == "POST" && p == "/v1/places/nearest" -> {
            val lat = c.str("lat")?.toDoubleOrNull(); val lon = c.str("lon")?.toDoubleOrNull()
            if (lat == null || lon == null) return Backend.json(400, buildJsonObject { put("error", "lat_lon_required") })
            val place = nearest(lat, lon) ?: return Backend.json(200, buildJsonObject { put("name", null as String?) })
            Backend.json(200, buildJsonObject {
                put("name", if (c.str("lang") == "ne") place.nameNe else place.name)
                put("level", place.level)
                put("distance_m", metresBetween(lat, lon, place.lat, place.lon))
            })
        }
        // One hero photo a day, in turn.
        c.method == "GET" && p == "/v1/hero" ->
            if (heroes.isEmpty()) Backend.json(404, buildJsonObject { put("error", "no_hero") })
            else Backend.json(200, heroes[((System.currentTimeMillis() / 86_400_000L) % heroes.size).toInt()])
        c.method == "GET" && p == "/v1/search/suggest" -> {
            val q = c.query("q").orEmpty().trim().lowercase()
            Backend.json(200, buildJsonObject {
                put("items", buildJsonArray {
                    if (q.length >= 2) places.filter { it.name.lowercase().startsWith(q) || it.nameNe.startsWith(q) }.forEach {
                        add(buildJsonObject {
                            put("title", it.name); put("sub", it.level); put("type", "place")
                            put("url", "https://maps.example/?q=${it.lat},${it.lon}")
                        })
                    }
                })
            })
        }
        else -> null
    }
}
