package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

object Api {

    /////////////////////////////////
    // Serializable request and response models exchanged with the server.
        /////////////////////////////////
        // OTP Verify DTOs
        /////////////////////////////////
        @Serializable
        data class VerifyOtpRequest(
            val phone_number: String,
            val code: String
        )

        /**
         * Both fields are required with no defaults, so decoding throws if the server omits either
         * one.
         */
        @Serializable
        data class VerifyOtpResponse(
            val session_token: String,
            val user_id: String
        )

        /////////////////////////////////
        // IP lookup DTOs
        /////////////////////////////////
        @Serializable
        data class WhoamiIp(
            val ip: String
        )
}
