package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

/**
 * Groups API payload types; property names are used as JSON keys.
 */
object Api {

    // Response returned when an OTP is started: the masked phone number and the expiry time.
    @Serializable
    data class StartOtpResponse(
        val masked_number: String,
        val expires_in: Int
    )
}
