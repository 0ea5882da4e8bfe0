/*
 * Stores recorded trips in a "trips" folder under the app's files directory, as one JSON file of
 * points per trip plus a shared index array of summaries. save writes the trip file, then rewrites
 * the index with the new entry first; delete removes the file and rewrites the index without that
 * id. list and load return an empty list or null when reading or parsing fails.
 */
package com.telriRen.gov.np.ui.screens.map

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Minimal on-device trip archive: summary index + full point-series JSON per trip. */
object TripStore {

    data class Entry(
        val id: String,
        val startMs: Long,
        val endMs: Long,
        val distanceM: Double,
        val topKmh: Double,
        val act: Act,
    )

    private fun dir(ctx: Context) = File(ctx.filesDir, "trips").apply { mkdirs() }
    private fun indexFile(ctx: Context) = File(dir(ctx), "index.json")

    /**
     * A missing or corrupt index gives an empty list; non-object elements are skipped, and missing
     * numbers default to 0.
     */
    fun list(ctx: Context): List<Entry> = runCatching {
        val arr = JSONArray(indexFile(ctx).readText())
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Entry(
                o.optString("id"), o.optLong("start"), o.optLong("end"),
                o.optDouble("dist", 0.0), o.optDouble("top", 0.0),
                runCatching { Act.valueOf(o.optString("act")) }.getOrDefault(Act.Unknown),
            )
        }
    }.getOrElse { emptyList() }

    fun save(ctx: Context, trip: Trip) {
        val pts = JSONArray().apply {
            // Each point is a positional array, so load's indices must follow this exact order.
            trip.points.forEach { p ->
                // [t, lat, lon, speed, alt|null, acc, actOrdinal]
                put(JSONArray().put(p.t).put(p.lat).put(p.lon).put(p.speed)
                    .put(p.alt ?: JSONObject.NULL).put(p.acc).put(p.act.ordinal))
            }
        }
        File(dir(ctx), "${trip.id}.json").writeText(
            JSONObject().put("v", 1).put("id", trip.id).put("start", trip.startMs)
                .put("end", trip.endMs).put("points", pts).toString(),
        )
        val s = trip.stats
        // The activity with the largest share wins; an empty share map gives Act.Unknown.
        val dominant = s.actShare.maxByOrNull { it.value }?.key ?: Act.Unknown
        val entry = Entry(trip.id, trip.startMs, trip.endMs, s.distanceM, s.topKmh, dominant)
        val others = list(ctx).filter { it.id != trip.id }
        // The newest save goes first, and re-saving an id replaces its old entry instead of adding
        // a second one.
        writeIndex(ctx, listOf(entry) + others)
    }

    fun load(ctx: Context, id: String): Trip? = runCatching {
        val o = JSONObject(File(dir(ctx), "$id.json").readText())
        val pa = o.getJSONArray("points")
        val pts = (0 until pa.length()).map { i ->
            val a = pa.getJSONArray(i)
            // Activity is read back by ordinal, so reordering Act changes the meaning of saved
            // files; an out-of-range ordinal becomes Unknown.
            TripPoint(
                a.getLong(0), a.getDouble(1), a.getDouble(2), a.getDouble(3).toFloat(),
                if (a.isNull(4)) null else a.getDouble(4), a.getDouble(5).toFloat(),
                Act.entries.getOrNull(a.getInt(6)) ?: Act.Unknown,
            )
        }
        // A missing key or malformed point throws, and runCatching turns the whole load into null.
        Trip(o.getString("id"), o.getLong("start"), o.getLong("end"), pts)
    }.getOrNull()

    fun delete(ctx: Context, id: String) {
        File(dir(ctx), "$id.json").delete()
        writeIndex(ctx, list(ctx).filter { it.id != id })
    }

    private fun writeIndex(ctx: Context, entries: List<Entry>) {
        val arr = JSONArray()
        entries.forEach {
            arr.put(
                JSONObject().put("id", it.id).put("start", it.startMs).put("end", it.endMs)
                    .put("dist", it.distanceM).put("top", it.topKmh).put("act", it.act.name),
            )
        }
        indexFile(ctx).writeText(arr.toString())
    }
}
