package com.telriRen.gov.np.ui.screens.map

/** One recorded route fix: time, position, speed (m/s), altitude (m), accuracy (m) and activity. */
data class TripPoint(
    val t: Long,
    val lat: Double,
    val lon: Double,
    val speed: Float,
    val alt: Double?,
    val acc: Float,
    val act: Act,
)

/** A recorded trip: its boundaries and route; [stats] are computed from the points. */
data class Trip(
    val id: String,
    val startMs: Long,
    val endMs: Long,
    val points: List<TripPoint>,
) {
    val stats: TripStats by lazy { TripStats.of(this) }
}
