/*
 * Builds summary statistics for a trip from its ordered fixes. One pass over consecutive pairs
 * sums distance, moving time and time per activity. Later passes derive a de-spiked top speed,
 * elevation gain and activity shares, and averages come from the distance and time totals.
 */
package com.telriRen.gov.np.ui.screens.map

import android.location.Location

/** Trip stats: total/moving time, top/avg/moving-avg speed, gain, activity mix. */
data class TripStats(
    val distanceM: Double,
    val durationMs: Long,
    val movingMs: Long,
    val topKmh: Double,
    val avgKmh: Double,
    val movingAvgKmh: Double,
    val elevationGainM: Double?,
    val actShare: Map<Act, Double>
) {
    companion object {
        fun of(trip: Trip): TripStats {
            var dist = 0.0
            var moving = 0L
            // Reused output array for distanceBetween, whose first slot receives the segment
            // length in metres.
            val buf = FloatArray(1)
            // Time per activity, indexed by ordinal and credited to the activity of each segment's
            // end fix.
            val ms = LongArray(Act.entries.size)
            val pts = trip.points
            for (i in 1 until pts.size) {
                val a = pts[i - 1]; val b = pts[i]
                Location.distanceBetween(a.lat, a.lon, b.lat, b.lon, buf)
                dist += buf[0]
                // A backwards timestamp yields zero, so such a segment adds distance but no time.
                val dt = (b.t - a.t).coerceAtLeast(0)
                val segSpeed = if (dt > 0) buf[0] / (dt / 1000.0) else 0.0
                // A segment counts as moving at 0.5 m/s or more, measured or reported
                if (segSpeed >= 0.5 || b.speed >= 0.5f) moving += dt
                ms[b.act.ordinal] += dt
            }
            // The recorded span is widened to the span of the fixes if they run longer, e.g. a 60
            // s trip with fixes 70 s apart gives 70000.
            val total = (trip.endMs - trip.startMs)
                .coerceAtLeast(if (pts.size > 1) pts.last().t - pts.first().t else 0L)
            // De-spiked top speed: median over a 3-fix window
            val top = pts.withIndex().maxOfOrNull { (i, _) ->
                val w = listOfNotNull(pts.getOrNull(i - 1)?.speed, pts[i].speed, pts.getOrNull(i + 1)?.speed)
                    .sorted(); (w[w.size / 2]) * 3.6
            }?.coerceAtLeast(0.0) ?: 0.0
            // Elevation gain with a 3 m hysteresis to suppress altitude noise
            val gain = run {
                val alts = pts.mapNotNull { it.alt }; if (alts.size < 2) null
                else { var g = 0.0; var last = alts.first()
                    // A rise counts only past 3 m from the baseline: 100, 102, 105 gains 5, while
                    // drops over 3 m just lower the baseline.
                    alts.forEach { val d = it - last; if (d > 3) { g += d; last = it } else if (last - it > 3) last = it }
                    g }
            }
            // Unknown time is left out of the denominator, so the shares sum to 1 across the known
            // activities.
            val nonUnknown = ms.withIndex().filter { it.index != Act.Unknown.ordinal }.sumOf { it.value }
            val share = if (nonUnknown <= 0) emptyMap()
                else Act.entries.filter { it != Act.Unknown && ms[it.ordinal] > 0 }
                    .associateWith { ms[it.ordinal].toDouble() / nonUnknown }
            return TripStats(
                distanceM = dist,
                durationMs = total,
                movingMs = moving,
                topKmh = top,
                avgKmh = if (total > 0) (dist / 1000) / (total / 3_600_000.0) else 0.0,
                movingAvgKmh = if (moving > 0) (dist / 1000) / (moving / 3_600_000.0) else 0.0,
                elevationGainM = gain,
                actShare = share
            )
        }
    }
}
