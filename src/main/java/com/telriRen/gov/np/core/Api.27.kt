package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {

    /**
     * Carries the error code and request path alongside the message.
     */
    class ServerError(val code: Int, val path: String, message: String) : RuntimeException(message)

    @Serializable data class StartOtpRequest(val phone_number: String)

    /**
     * Property names become the JSON keys, so they stay snake_case to match the wire format.
     */
    @Serializable
    data class RegisterUserRequest(
        val user_id: String,
        val display_name: String,
        val ministry: String,
        val title: String,
        val phone_number: String? = null,
        val email: String
    )

    @Serializable data class RegisterDeviceRequest(val platform: String, val token: String)
}
