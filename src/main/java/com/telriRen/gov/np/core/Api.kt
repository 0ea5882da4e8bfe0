package com.telriRen.gov.np.core

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

// HTTP client for the backend: session token and expiry callback, the
// certificate-pinned client, the HTTP error type and the request functions.
object Api {

    class HttpError(
        val code: Int,
        val path: String,
        val errorCode: String? = null,
    ) : RuntimeException("HTTP $code on $path") {
        /**
         * A 403 means "not connected" only when the server also sends the "not_connected" error
         * code. A bare 403, or one with a different code, returns false.
         */
        fun isNotConnected(): Boolean = code == 403 && errorCode == "not_connected"
    }

    internal val BASE = "https://api.example"

    fun baseUrl(): String = BASE
    fun userPhotoUrl(id: String): String = "$BASE/v1/users/photo/${id.enc()}"

    /**
     * Pinned OkHttp client, shared so other callers reuse the same TLS
     * pin + timeouts.
     */
    fun pinnedClient(): okhttp3.OkHttpClient = client

    /**
     * Invoked when the current session is reported expired. Fires only
     * while a session token is set, since reporting clears the token.
     */
    @Volatile var onSessionExpired: (() -> Unit)? = null
    /**
     * Volatile so that a token set or cleared on one thread is seen by requests running on the IO
     * dispatcher. Null means there is no session.
     */
    @Volatile var sessionToken: String? = null

    /** Reports the current session as expired. */
    fun onUnauthorized() = reportSessionExpired()

    internal fun reportSessionExpired() {
        // Clearing the token before the callback runs makes reporting fire once per session. A
        // repeat report finds the token null and returns without invoking the callback again.
        if (sessionToken == null) return
        sessionToken = null
        onSessionExpired?.invoke()
    }

    /**
     * Certificate pinning: binds the OkHttp client to these SHA-256 SPKI
     * hashes for the backend host.
     */
    val PINNER: CertificatePinner = CertificatePinner.Builder()
        .add("api.example", "sha256/77DAcdAt+g+B9lrdb3Xcnq8Y6veqm5VorIOu+OM8MYQ=")
        .add("api.example", "sha256/s/tdAOmUzd8syaTuqfgGvFcn6DzA5Cmb+Vby1ST+U3Y=")
        .add("api.example", "sha256/sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w=")
        .add("api.example", "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=")
        .add("api.example", "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=")
        .build()

    internal val json = Json {
        // Extra fields in server responses are skipped, so a newer backend does not break
        // decoding.
        ignoreUnknownKeys = true
        // Properties left at their default values are still written into request bodies instead of
        // being dropped.
        encodeDefaults = true
    }

    /**
     * Every request through this client is checked against PINNER. If the backend's chain matches
     * none of the pinned hashes, the TLS handshake fails. Connecting may take up to 10 s, and each
     * read may wait up to 30 s.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .certificatePinner(PINNER)
        .addInterceptor { chain ->
            val req = chain.request()
            val builder = req.newBuilder()
            // Tag every request with the app's User-Agent.
            builder.header(
                "User-Agent",
                "SampleApp-Android/1.0.23 (build 60; Android)",
            )
            // header() replaces any User-Agent the caller already set rather than adding a second
            // one.
            chain.proceed(builder.build())
        }
        .build()

    // ---- Endpoints ----------------------------------------------------------

    suspend fun startOtp(phone: String): StartOtpResponse =
        withContext(Dispatchers.IO) { post("/v1/otp/start", StartOtpRequest(phone)) }

    suspend fun verifyOtp(phone: String, code: String): VerifyOtpResponse =
        withContext(Dispatchers.IO) {
            post<VerifyOtpResponse>(
                "/v1/otp/verify",
                VerifyOtpRequest(phone, code),
            )
        }

    /** Fetch a user's profile; null when the user doesn't exist. */
    suspend fun userGet(userId: String): UserProfile? =
        try {
            // The try wraps withContext, so an HttpError raised on the IO dispatcher is rethrown
            // here and can be mapped. Errors that are not HttpError still propagate.
            withContext(Dispatchers.IO) {
                get<UserProfile>("/v1/users/get?user_id=${java.net.URLEncoder.encode(userId, "UTF-8")}")
            }
        } catch (e: HttpError) {
            // 404 = no such user. Any other status still throws.
            if (e.code == 404) null else throw e
        }

    /** Publish this device's identity public key. */
    suspend fun setIdentityKey(publicKeyB64: String): IdentityKeyResponse =
        withContext(Dispatchers.IO) {
            post<IdentityKeyResponse>("/v1/users/identity_key", IdentityKeyRequest(publicKeyB64))
        }

    // ---- Follows ----

    suspend fun followsList(): List<String> =
        withContext(Dispatchers.IO) {
            // Only the IDs are returned, and every other field of the response is discarded.
            get<FollowListResponse>("/v1/follows").user_ids
        }

    /** Ask the server to follow someone. */
    suspend fun followsAdd(userId: String): FollowOutcome =
        withContext(Dispatchers.IO) { post<FollowOutcome>("/v1/follows", FollowBody(userId)) }

    suspend fun followsRemove(userId: String) {
        delete("/v1/follows/${java.net.URLEncoder.encode(userId, "UTF-8")}")
    }

    // ---- Follow requests ----

    suspend fun followRequests(): List<FollowRequest> =
        withContext(Dispatchers.IO) {
            get<FollowRequestsResponse>("/v1/follows/requests").requests
        }

    suspend fun acceptFollowRequest(userId: String): FollowRequestOutcome =
        withContext(Dispatchers.IO) {
            post<FollowRequestOutcome>(
                "/v1/follows/requests/${userId.enc()}/accept",
                NoBody(),
            )
        }

    suspend fun declineFollowRequest(userId: String): FollowRequestOutcome =
        withContext(Dispatchers.IO) {
            post<FollowRequestOutcome>(
                "/v1/follows/requests/${userId.enc()}/decline",
                NoBody(),
            )
        }

    /** Remove a follower. */
    suspend fun removeFollower(userId: String) {
        delete("/v1/followers/${userId.enc()}")
    }

    suspend fun followStats(userId: String): FollowStats =
        withContext(Dispatchers.IO) { get<FollowStats>("/v1/follows/stats/${userId.enc()}") }

    // ---- User-facing search / public profile lookup ----

    suspend fun searchUsers(q: String): List<PersonHit> =
        withContext(Dispatchers.IO) { get<List<PersonHit>>("/v1/users/search?q=${q.enc()}") }

    /** Fetch a user's public profile; null when the user doesn't exist. */
    suspend fun userPublic(userId: String): PublicProfile? =
        try {
            withContext(Dispatchers.IO) { get<PublicProfile>("/v1/users/get?user_id=${userId.enc()}") }
        } catch (e: HttpError) {
            if (e.code == 404) null else throw e
        }

    // ---- Push tokens ---------------------------------------------------------

    suspend fun registerDevice(platform: String, token: String): DeviceToken =
        withContext(Dispatchers.IO) {
            post<DeviceToken>("/v1/devices/register", RegisterDeviceRequest(platform, token))
        }

    suspend fun unregisterDevice(token: String) {
        // A 404 counts as already unregistered, so calling this twice for the same token does not
        // throw.
        try {
            delete("/v1/devices/${java.net.URLEncoder.encode(token, "UTF-8")}")
        } catch (e: HttpError) {
            // 404 = already gone server-side; treated as success.
            if (e.code != 404) throw e
        }
    }

    // ---- History + threads ---------------------------------------------------

    suspend fun history(me: String, peer: String, limit: Int = 200): HistoryResponse =
        withContext(Dispatchers.IO) { get<HistoryResponse>("/v1/messages?me=${me.enc()}&peer=${peer.enc()}&limit=$limit") }

    suspend fun threads(userId: String): List<ThreadSummary> =
        withContext(Dispatchers.IO) { get<List<ThreadSummary>>("/v1/threads?user_id=${userId.enc()}") }

    // ---- Meetings ------------------------------------------------------------

    suspend fun meetings(userId: String, upcomingOnly: Boolean = false): List<Meeting> =
        withContext(Dispatchers.IO) {
            // The upcoming_only parameter is sent only when it is true. For false it is left out
            // rather than sent as "false".
            val q = "/v1/meetings?user_id=${userId.enc()}${if (upcomingOnly) "&upcoming_only=true" else ""}"
            get<List<Meeting>>(q)
        }

    /** Join a meeting by its code. */
    suspend fun joinMeeting(code: String): MeetJoinResponse =
        withContext(Dispatchers.IO) {
            post<MeetJoinResponse>("/v1/meetings/${code.enc()}/join", EmptyBody())
        }

    // ---- Call history --------------------------------------------------------

    /**
     * Fetch the signed-in user's recent call log. A 404 is treated as
     * "no history" and yields an empty list.
     */
    suspend fun callHistory(limit: Int = 50): List<CallHistoryRow> =
        try {
            // An HttpError from the IO block surfaces at this try. A 404 becomes an empty list,
            // and every other status is rethrown.
            withContext(Dispatchers.IO) { get<List<CallHistoryRow>>("/v1/calls/history?limit=$limit") }
        } catch (e: HttpError) {
            if (e.code == 404) emptyList() else throw e
        }

    /**
     * Upload a pre-serialised call-quality JSON body.
     */
    suspend fun callQuality(jsonBody: String) {
        withContext(Dispatchers.IO) { sendQuality(jsonBody) }
    }

}
