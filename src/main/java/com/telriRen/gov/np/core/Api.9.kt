package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

// Nested request and response types for ride hailing.
object Api {
    /**
     * Property names are the JSON keys, so renaming one changes the wire format.
     */
    @Serializable
    data class BongaHailResponse(
        val trip: BongaTrip,
        val candidate_drivers: Int,
        val fare_estimate_npr: Double
    )
    /**
     * Heading, speed and accuracy default to null, so JSON without those keys still decodes.
     */
    @Serializable
    data class BongaLocationRequest(
        val lat: Double,
        val lng: Double,
        val heading_deg: Double? = null,
        val speed_mps: Double? = null,
        val accuracy_m: Double? = null
    )
}
