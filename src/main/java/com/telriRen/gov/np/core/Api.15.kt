package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {

    /**
     * Property names are the JSON keys, so keep their snake_case spelling.
     */
    @Serializable
    data class CreateMeetingRequest(
        val title: String,
        val start_ts_ms: Long,
        val duration_min: Int,
        val organizer_id: String,
        val participants: List<String>,
        val place: MeetingPlace? = null
    )

    @Serializable
    data class CreateStatusReq(val body: String)

}
