package com.telriRen.gov.np.core

import kotlinx.serialization.Serializable

// Remote calls of the app and their request / response models.
object Api {
    /**
     * Returns null when the caller has no driver record. The status is read only from the
     * exception's message text, so any other failure propagates to the caller.
     */
    suspend fun bongaDriverMe(): BongaDriverRow? {
        return try {
            get<BongaDriverRow>("/v1/bonga/drivers/me")
        } catch (t: Throwable) {
            // A null message becomes empty, so an exception without text matches none of the
            // checks below and is rethrown.
            val msg = t.message.orEmpty()
            // Treat 404/204 like "no driver exists"
            if (msg.contains("404") || msg.contains("204") || msg.lowercase().contains("no driver")) null else throw t
        }
    }

    suspend fun registerUser(req: RegisterUserRequest): UserProfile {
        return post(req, "/v1/users/register")
    }

    suspend fun usersList(): List<UserProfile> {
        return get("/v1/users/list")
    }

    suspend fun followsState(): FollowListResponse {
        return get("/v1/follows")
    }

    suspend fun contacts(): List<Contact> {
        return get("/v1/contacts")
    }

    suspend fun scheduleMeeting(req: CreateMeetingRequest): Meeting {
        return post(req, "/v1/meetings/create")
    }

    suspend fun meetingsStatus(): MeetStatusResponse {
        return get("/v1/meetings/status")
    }

    suspend fun trustedIpsList(): List<TrustedIp> {
        return get("/v1/trusted-ips")
    }

    suspend fun whoamiIp(): WhoamiIp {
        return get("/v1/whoami/ip")
    }

    // ===== Bonga passenger / driver calls =====

    suspend fun bongaHail(req: BongaHailRequest): BongaHailResponse {
        return post(req, "/v1/bonga/hail")
    }

    suspend fun bongaMyTrips(): List<BongaTrip> {
        return get("/v1/bonga/trips/me")
    }

    /**
     * Only success or failure matters here; no response body is returned.
     */
    suspend fun bongaDriverLocation(req: BongaLocationRequest) {
        postVoid(req, "/v1/bonga/drivers/me/location")
    }

    suspend fun bongaMyPayments(): List<BongaPayment> {
        return get("/v1/bonga/payments/me")
    }

    @Serializable
    data class AIChatRequest(val message: String)

    @Serializable
    data class AIChatResponse(
        val status: String,
        val partner: String,
        val answer: String,
        val model: String,
        val latency_ms: Long
    )

    suspend fun bongaDriverApply(req: BongaDriverApplyRequest): BongaDriverApplyResponse {
        return post(req, "/v1/bonga/drivers/apply")
    }
}
