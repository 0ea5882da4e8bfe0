package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {

    /**
     * Coordinates may be missing, so a place with only a name still decodes.
     */
    @Serializable data class MeetingPlace(
        val name: String,
        val lat: Double? = null,
        val lon: Double? = null
    )
    /**
     * Only place may be absent when decoding; every other field is required.
     */
    @Serializable data class Meeting(
        val code: String,
        val title: String,
        val start_ts_ms: Long,
        val duration_min: Int,
        val organizer_id: String,
        val participants: List<String>,
        val created_at_ms: Long,
        val place: MeetingPlace? = null,
    )

}
