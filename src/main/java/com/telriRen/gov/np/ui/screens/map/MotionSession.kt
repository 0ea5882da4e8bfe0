/*
 * Summarises one finished motion session, derives its duration and average speed, and round-trips
 * it through a JSON object whose keys toJson and from must keep matching.
 */
package com.telriRen.gov.np.ui.screens.map

import org.json.JSONObject

/**
 * One completed [Motion] session: wall-clock boundaries, distance, top speed
 * and the dominant activity.
 */
data class MotionSession(
    val startMs: Long,
    val endMs: Long,
    val distanceM: Double,
    val maxKmh: Double,
    val act: Act,
) {
    val durationMs: Long get() = (endMs - startMs).coerceAtLeast(0)
    /**
     * Example: 5,000 m over 1,800,000 ms gives 5 / 0.5 = 10 km/h; zero duration gives 0 instead of
     * dividing.
     */
    val avgKmh: Double get() = if (durationMs > 0) distanceM / 1000.0 / (durationMs / 3_600_000.0) else 0.0

    fun toJson(): JSONObject = JSONObject()
        .put("start", startMs)
        .put("end", endMs)
        .put("dist_m", distanceM)
        .put("max_kmh", maxKmh)
        .put("act", act.name)

    companion object {
        // Missing keys read as 0; an absent or unrecognised activity name becomes Unknown.
        fun from(o: JSONObject): MotionSession = MotionSession(
            startMs = o.optLong("start"),
            endMs = o.optLong("end"),
            distanceM = o.optDouble("dist_m", 0.0),
            maxKmh = o.optDouble("max_kmh", 0.0),
            act = runCatching { Act.valueOf(o.optString("act")) }.getOrDefault(Act.Unknown),
        )
    }
}
