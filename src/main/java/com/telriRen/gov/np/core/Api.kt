package com.telriRen.gov.np.core

import android.content.Context
import coil.request.ImageRequest
import java.io.InputStream
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.CertificatePinner
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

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

    // The system property points the app at another backend (tests and the start command use the stand-in).
    internal val BASE = System.getProperty("diginpl.api.base") ?: "https://api.example"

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
        synchronized(this) {
            if (sessionToken == null) return
            sessionToken = null
        }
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
            post<_, VerifyOtpResponse>(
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
            post<_, IdentityKeyResponse>("/v1/users/identity_key", IdentityKeyRequest(publicKeyB64))
        }

    // ---- Follows ----

    suspend fun followsList(): List<String> =
        withContext(Dispatchers.IO) {
            // Only the IDs are returned, and every other field of the response is discarded.
            get<FollowListResponse>("/v1/follows").user_ids
        }

    /** Ask the server to follow someone. */
    suspend fun followsAdd(userId: String): FollowOutcome =
        withContext(Dispatchers.IO) { post<_, FollowOutcome>("/v1/follows", FollowBody(userId)) }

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
            post<_, FollowRequestOutcome>(
                "/v1/follows/requests/${userId.enc()}/accept",
                NoBody(),
            )
        }

    suspend fun declineFollowRequest(userId: String): FollowRequestOutcome =
        withContext(Dispatchers.IO) {
            post<_, FollowRequestOutcome>(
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
            post<_, DeviceToken>("/v1/devices/register", RegisterDeviceRequest(platform, token))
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
            post<_, MeetJoinResponse>("/v1/meetings/${code.enc()}/join", EmptyBody())
        }

    // ---- Call history --------------------------------------------------------

    /**
     * Fetch the signed-in user's recent call log. A 404 is treated as
     * "no history" and yields an empty list.
     */
    /** One row of GET /v1/calls/history. */
    @Serializable
    data class CallHistoryRow(
        val call_id: String,
        val peer_id: String,
        val peer_name: String? = null,
        val kind: String,
        val direction: String,
        val status: String,
        val started_at_ms: Long,
        val duration_ms: Long = 0,
    )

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
        withContext(Dispatchers.IO) { postCallQuality(jsonBody) }
    }

    // The AI, status feed, reaction and reply calls, trusted IP and vault operations, Bonga trip
    // calls, and the shared request helpers those calls rely on.





    /**
     * A null etaSeconds is passed through to the request body as is.
     */
    suspend fun bongaOffer(tripId: String, etaSeconds: Int?) {
        postVoid("/v1/bonga/trips/${enc(tripId)}/offer", BongaOfferRequest(etaSeconds))
    }

    suspend fun bongaAccept(tripId: String, driverUserId: String) {
        postVoid("/v1/bonga/trips/${enc(tripId)}/accept", BongaAcceptRequest(driverUserId))
    }

    suspend fun bongaCancel(tripId: String, reason: String) {
        postVoid("/v1/bonga/trips/${enc(tripId)}/cancel", BongaCancelRequest(reason))
    }

    /** Request a QR token for this trip. */
    suspend fun bongaQrMint(tripId: String): BongaQrMintResponse =
        post("/v1/bonga/qr/mint", BongaQrMintRequest(tripId))

    /** Settle a trip with the scanned QR token and the amount in NPR. */
    suspend fun bongaSettle(tripId: String, qrToken: String, amountNpr: Double): BongaSettleReceipt =
        post("/v1/bonga/trips/${enc(tripId)}/settle", BongaSettleRequest(qrToken, amountNpr))

    suspend fun aiChat(message: String): AIChatResponse =
        post("/v1/ai/chat", AIChatRequest(message))

    suspend fun aiSearch(query: String, limit: Int = 10): AISearchResponse =
        post("/v1/ai/search", AISearchRequest(query, limit))

    // =====================================================================
    // Status broadcasts — short posts with reactions and replies.
    // =====================================================================

    suspend fun statusFeed(limit: Int = 50, beforeMs: Long? = null): List<StatusPost> {
        // before_ms is appended only when given. limit is sent without range checks.
        val q = buildString {
            append("/v1/status/feed?limit=$limit")
            if (beforeMs != null) append("&before_ms=$beforeMs")
        }
        return get(q)
    }

    suspend fun statusPost(body: String): StatusPost =
        post("/v1/status", CreateStatusReq(body = body))

    /** Translate a community post into [lang] (Nepali by default). */
    suspend fun communityTranslate(postId: String, lang: String = "ne"): PostTranslation =
        get("/v1/community/translate/${enc(postId)}?lang=${enc(lang)}")

    /**
     * Same endpoint as statusReactOne, but the server's reply is discarded.
     */
    suspend fun statusReact(postId: String, emoji: String) {
        postVoid("/v1/status/${enc(postId)}/react", ReactReq(emoji = emoji))
    }

    /** React to a post and return the server's updated reaction state. */
    suspend fun statusReactOne(postId: String, emoji: String): ReactResult =
        post("/v1/status/${enc(postId)}/react", ReactOneReq(emoji, true))

    /** List who reacted on a post. */
    suspend fun statusReactors(postId: String): List<StatusReactor> =
        get<StatusReactors>("/v1/status/${enc(postId)}/reactions").reactors

    /** React to a reply on a post. */
    suspend fun statusReactReply(
        postId: String, replyId: String, emoji: String,
    ): ReactResult = post(
        "/v1/status/${enc(postId)}/replies/${enc(replyId)}/react",
        ReactReq(emoji = emoji),
    )

    suspend fun statusReply(postId: String, body: String): StatusReply =
        post("/v1/status/${enc(postId)}/reply", CreateStatusReq(body = body))

    suspend fun statusReplies(postId: String): List<StatusReply> =
        get("/v1/status/${enc(postId)}/replies")

    suspend fun statusDelete(postId: String) = delete("/v1/status/${enc(postId)}")

    // Trusted IPs
    /** POST /v1/trusted-ips */
    suspend fun trustedIpsAdd(ip: String, label: String? = null): TrustedIp =
        post("/v1/trusted-ips", AddTrustedIpReq(ip = ip, label = label))

    /**
     * Any error other than 404 still propagates.
     */
    suspend fun trustedIpsDelete(id: String) {
        try {
            delete("/v1/trusted-ips/${enc(id)}")
        } catch (e: HttpError) {
            // Idempotent — 404 means it was already removed.
            if (e.code != 404) throw e
        }
    }

    // Vault

    /** GET /v1/vault?user_id=… */
    suspend fun vaultList(userId: String): List<VaultFile> =
        get("/v1/vault?user_id=${enc(userId)}")

    /**
     * POST /v1/vault (multipart), field "file", with a locally computed sha256.
     * Filename and mime are sent as given.
     */
    suspend fun vaultUpload(bytes: ByteArray, filename: String, mime: String): VaultFile =
        withContext(Dispatchers.IO) {
            // SHA-256 of the payload, sent alongside the file.
            val sha = java.security.MessageDigest.getInstance("SHA-256")
                .digest(bytes)
                .joinToString("") { "%02x".format(it) }

            // If mime cannot be parsed, the file part is sent without a content type. The sha256
            // part is 64 lowercase hex characters over exactly these bytes.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    filename,
                    bytes.toRequestBody(mime.toMediaTypeOrNull()),
                )
                .addFormDataPart("sha256", sha)
                .build()

            val req = Request.Builder()
                .url("$BASE/v1/vault")
                .post(body)
                .maybeAuth()
                .build()
            // use closes the response even when httpErrorOf is thrown.
            client.newCall(req).execute().use { res ->
                if (!res.isSuccessful) throw httpErrorOf(res, "POST /v1/vault")
                // A missing body is decoded as "{}", while get and post decode an empty string.
                json.decodeFromString(res.body?.string() ?: "{}")
            }
        }

    /** Send [method] to [path] with an optional JSON body and return the raw status and body. */
    suspend fun v2(
        method: String,
        path: String,
        jsonBody: String? = null,
    ): V2Response = withContext(Dispatchers.IO) {
        // A null body is sent as an empty JSON object; GET carries none.
        val rb = if (method == "GET") null else (jsonBody ?: "{}").toRequestBody("application/json".toMediaTypeOrNull())
        val builder = Request.Builder().url("$BASE$path")
            .method(method, rb)
            .maybeAuth()
        // Any status is returned without throwing, so callers must check code. Network failures
        // still throw.
        client.newCall(builder.build()).execute().use { res ->
            val text = res.body?.string().orEmpty()
            // Only err=auth marks a rejected session; other 401 errors are application errors.
            if (res.code == 401 && runCatching { JSONObject(text).optString("err") }.getOrNull() == "auth") reportSessionExpired()
            V2Response(code = res.code, body = text)
        }
    }

    suspend fun vaultUploadEncrypted(blob: ByteArray): VaultFile =
        withContext(Dispatchers.IO) {
            // Fixed filename and octet-stream type, with no sha256 part, unlike vaultUpload.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    "vault-blob.bin",
                    blob.toRequestBody("application/octet-stream".toMediaTypeOrNull()),
                )
                .build()
            val req = Request.Builder()
                .url("$BASE/v1/vault?encrypted=1")
                .post(body)
                .maybeAuth()
                .build()
            client.newCall(req).execute().use { res ->
                if (!res.isSuccessful) throw httpErrorOf(res, "POST /v1/vault?encrypted=1")
                json.decodeFromString(res.body?.string() ?: "{}")
            }
        }

    /** Build an authed Coil ImageRequest for a vault download, or null without a session. */
    fun vaultDownloadRequest(ctx: Context, fileId: String): ImageRequest? {
        val token = sessionToken ?: return null
        // A whitespace-only token yields null here, while maybeAuth would still send it because it
        // only rejects null or empty.
        if (token.isBlank()) return null
        return ImageRequest.Builder(ctx)
            .data("$BASE/v1/vault/${enc(fileId)}/download")
            .addHeader("Authorization", "Bearer $token")
            .memoryCacheKey("vault:$fileId")
            .diskCacheKey("vault:$fileId")
            .build()
    }

    /** Stream a vault download and pass the input stream to [consume]. */
    suspend fun <T> vaultDownloadStream(fileId: String, consume: (InputStream) -> T): T =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$BASE/v1/vault/${enc(fileId)}/download")
                .get()
                .header("Accept", "application/octet-stream")
                .maybeAuth()
                .build()
            client.newCall(req).execute().use { res ->
                if (!res.isSuccessful) throw httpErrorOf(res, "GET /v1/vault/$fileId/download")
                // consume runs while the response is open, and the stream is closed once it
                // returns. It must not keep or return the stream.
                res.body?.byteStream()?.use(consume)
                    ?: throw IllegalStateException("empty body")
            }
        }

    // WebSocket on the shared client with a 25 s ping interval.
    fun newWebSocket(url: String, listener: WebSocketListener): WebSocket {
        // newBuilder shares the client's connection pool and dispatcher. A read timeout of 0
        // disables it, and the 25 s pings keep the socket alive and detect a dead peer.
        val proxy = client.newBuilder()
            .pingInterval(Duration.ofSeconds(25))
            .readTimeout(0, TimeUnit.MILLISECONDS) // never time-out a live socket
            .build()
        // The URL is used as given, not prefixed with BASE.
        val req = Request.Builder().url(url).maybeAuth().build() // the session token names this device to the server
        return proxy.newWebSocket(req, listener)
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    internal fun httpErrorOf(res: Response, path: String): HttpError {
        // Reading the body can fail, and a failure here becomes an empty string so the caller
        // still gets the status code. The body is consumed, so nothing downstream can read it
        // again.
        val raw = try { res.body?.string().orEmpty().trim() } catch (_: Throwable) { "" }
        // Only a body starting with "{" is parsed. For example, a 403 with
        // {"error":"not_connected"} gives errorCode "not_connected". A missing or empty "error"
        // field, or unparseable JSON, gives null.
        val errorCode = if (raw.startsWith("{")) {
            try { JSONObject(raw).optString("error").takeIf { it.isNotEmpty() } } catch (_: Throwable) { null }
        } else null
        return HttpError(res.code, path, errorCode)
    }

    @JvmName("maybeAuthOf") internal fun maybeAuth(b: okhttp3.Request.Builder): okhttp3.Request.Builder = b.maybeAuth()

    internal fun okhttp3.Request.Builder.maybeAuth(): okhttp3.Request.Builder {
        val t = sessionToken
        if (!t.isNullOrEmpty()) header("Authorization", "Bearer $t")
        return this
    }

    /**
     * reified lets json pick the serializer for T. An empty body is decoded as an empty string.
     */
    private suspend inline fun <reified T> get(path: String): T = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("$BASE$path").get().maybeAuth().build()
        client.newCall(req).execute().use { res ->
            if (res.code == 401) reportSessionExpired()
            if (!res.isSuccessful) throw httpErrorOf(res, path)
            json.decodeFromString<T>(res.body?.string().orEmpty())
        }
    }

    /**
     * Both types are reified so the body is encoded and the result decoded without passing
     * explicit serializers.
     */
    private suspend inline fun <reified B, reified T> post(path: String, body: B): T =
        withContext(Dispatchers.IO) {
            val payload = json.encodeToString(body)
            val req = Request.Builder().url("$BASE$path")
                .post(payload.toRequestBody("application/json".toMediaTypeOrNull()))
                .maybeAuth()
                .build()
            client.newCall(req).execute().use { res ->
                if (res.code == 401) reportSessionExpired()
            if (!res.isSuccessful) throw httpErrorOf(res, path)
                json.decodeFromString<T>(res.body?.string().orEmpty())
            }
        }

    /**
     * Only the status is checked, and the response body is ignored.
     */
    private suspend inline fun <reified B> postVoid(path: String, body: B) {
        withContext(Dispatchers.IO) {
            val payload = json.encodeToString(body)
            val req = Request.Builder().url("$BASE$path")
                .post(payload.toRequestBody("application/json".toMediaTypeOrNull()))
                .maybeAuth()
                .build()
            client.newCall(req).execute().use { res ->
                if (res.code == 401) reportSessionExpired()
            if (!res.isSuccessful) throw httpErrorOf(res, path)
            }
        }
    }

    private suspend fun getVoid(path: String) {
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url("$BASE$path").get().maybeAuth().build()
            client.newCall(req).execute().use { res ->
                if (res.code == 401) reportSessionExpired()
            if (!res.isSuccessful) throw httpErrorOf(res, path)
            }
        }
    }

    /**
     * Form encoding, so "a b/c" becomes "a+b%2Fc". A slash cannot split the path, and a space is
     * sent as "+".
     */
    internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
    @JvmName("encExt") internal fun String.enc(): String = enc(this)

    /** Call a server endpoint with the given HTTP `method` and return the raw
     *  response text. `jsonBody` is sent as the request body (`{}` when absent)
     *  for every method except GET; unknown methods are sent as POST. A non-2xx
     *  throws a `ServerError` holding the server's short reason when it sent one,
     *  otherwise a code-distinguished sentence. */
    suspend fun rawJson(method: String, path: String, jsonBody: String? = null): String =
        withContext(Dispatchers.IO) {
            val reqBuilder = Request.Builder().url("$BASE$path").maybeAuth()
            // OkHttp requires a body for POST and PUT, so a missing jsonBody becomes "{}".
            val body = (jsonBody ?: "{}").toRequestBody("application/json".toMediaTypeOrNull())
            // DELETE carries a body only when the caller passed one.
            when (method) {
                "GET" -> reqBuilder.get()
                "DELETE" -> if (jsonBody == null) reqBuilder.delete() else reqBuilder.delete(body)
                "PUT" -> reqBuilder.put(body)
                else -> reqBuilder.post(body)
            }
            client.newCall(reqBuilder.build()).execute().use { resp ->
                if (resp.code == 401) reportSessionExpired()
                // The body is read once, before the status check, because both paths need it.
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // Keep the backend's reason when its body is a short, non-HTML message; fall
                    // back to a code-distinguished sentence.
                    var msg = text.trim()
                    if (msg.isEmpty() || msg.length > 300 || msg.startsWith("<")) msg = when (resp.code) {
                        401 -> "Your session expired. Sign in again."
                        403 -> "You don't have access to this."
                        404 -> "Not found."
                        409 -> "That changed just now. Refresh and try again."
                        413 -> "That file is too large."
                        429 -> "Too many attempts. Wait a moment and try again."
                        in 500..599 -> "The server had a problem. Try again shortly."
                        else -> "Request failed (${resp.code})."
                    }
                    throw ServerError(resp.code, path, msg)
                }
                text
            }
        }

    /** GET [path] as raw bytes, refusing bodies larger than [maxBytes]. */
    suspend fun rawBytes(path: String, maxBytes: Long = 8000000L): ByteArray =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url("$BASE$path").get().maybeAuth().build()
            client.newCall(req).execute().use { res ->
                if (res.code == 401) reportSessionExpired()
            if (!res.isSuccessful) throw httpErrorOf(res, path)
                // The whole body is buffered before the size check. A missing body gives an empty
                // array, and a size equal to maxBytes passes. The default is 8,000,000 bytes.
                val bytes = res.body?.bytes() ?: ByteArray(0)
                if (bytes.size > maxBytes) throw IllegalStateException("body exceeds $maxBytes bytes")
                bytes
            }
        }

    private suspend fun delete(path: String) {
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url("$BASE$path").delete().maybeAuth().build()
            client.newCall(req).execute().use { res ->
                if (res.code == 401) reportSessionExpired()
            if (!res.isSuccessful) throw httpErrorOf(res, path)
            }
        }
    }

    // Remote calls of the app and their request / response models.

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
        return post("/v1/users/register", req)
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

    /** The people who follow me (the People screen's Followers tab). */
    suspend fun followers(): List<Contact> {
        return get("/v1/followers")
    }

    suspend fun scheduleMeeting(req: CreateMeetingRequest): Meeting {
        return post("/v1/meetings/create", req)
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
        return post("/v1/bonga/hail", req)
    }

    suspend fun bongaMyTrips(): List<BongaTrip> {
        return get("/v1/bonga/trips/me")
    }

    /**
     * Only success or failure matters here; no response body is returned.
     */
    suspend fun bongaDriverLocation(req: BongaLocationRequest) {
        postVoid("/v1/bonga/drivers/me/location", req)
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
        return post("/v1/bonga/drivers/apply", req)
    }


    /**
     * Property names are the serialized keys, so renaming one changes the wire format.
     */
    @Serializable
    data class AISearchHit(
        val id: String,
        val title: String,
        val snippet: String,
        val category: String
    )

    @Serializable
    data class AISearchRequest(
        val query: String,
        val limit: Int
    )


    // ── AI Search ────────────────────────────────────────────────────

    @Serializable
    data class AISearchResponse(
        val status: String,
        val partner: String,
        val query: String,
        val count: Long,
        val latency_ms: Long,
        val results: List<AISearchHit>,
    )


    // ── Trusted IP allowlist ────────────────────────────────────────

    @Serializable
    data class AddTrustedIpReq(val ip: String, val label: String? = null)


    // ── Bonga protocol ──────────────────────────────────────────────

    @Serializable
    data class BongaAcceptRequest(val driver_user_id: String)

    // Serializable request and response models for the Bonga driver calls, plus the driver row model.


  /**
   * Property names are the JSON keys as written, so renaming one changes the wire format.
   */
  @Serializable data class BongaDriverApplyRequest(
    val driving_licence_no: String,
    val vehicle_plate_no:    String,
    val bank_account_b64:    String? = null,   // optional
  )
  @Serializable data class BongaDriverApplyResponse(
    val user_id: String,
    val status:  String,
    val next:    String,
  )
  /**
   * The null default lets a cancel be sent with no reason.
   */
  @Serializable data class BongaCancelRequest(val reason: String? = null)



    /**
     * Wire shape of one driver row. Fields after `driving_licence_no` are
     * optional and fall back to their defaults when missing from the input.
     */
    @Serializable
    data class BongaDriverRow(
        val user_id: String,
        val status: String,
        val online: Boolean,
        val driving_licence_no: String,
        val dl_class: String? = null,
        val dl_expires_at_ms: Long? = null,
        val primary_vehicle: String? = null,
        val bonga_credential_id: String? = null,
        val rating_sum: Double = 0.0,
        val rating_count: Long = 0L,
        val trips_completed: Long = 0L,
        val applied_at_ms: Long = 0L,
        val approved_at_ms: Long? = null,
        val suspended_at_ms: Long? = null,
        val bank_account_hash: String? = null,
    )

    /**
     * Serializable wire types. Property names are used as the JSON keys (snake_case).
     */



    // ---------- Bonga taxi ----------

    /** A rider's hail: pickup and drop coordinates, each with an optional label. */
    @Serializable
    data class BongaHailRequest(
        val pickup_lat: Double, val pickup_lng: Double, val pickup_label: String? = null,
        val drop_lat: Double, val drop_lng: Double, val drop_label: String? = null,
    )

    // Nested request and response types for ride hailing.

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

    /**
     * Default Json omits eta_seconds while it stays null.
     */
    @Serializable data class BongaOfferRequest(
        val eta_seconds: Int? = null
    )

    /**
     * No defaults here, so decoding fails if any key is absent.
     */
    @Serializable data class BongaPayment(
        val id: String,
        val trip_id: String,
        val rider_user_id: String,
        val driver_user_id: String,
        val amount_npr: Double,
        val qr_token: String,
        val settled_at_ms: Long,
        val receipt_hash: String
    )

    // Serializable request and response payloads for minting a Bonga QR token.

    /**
     * Missing fields decode to a null trip_id and scope "pay".
     */
    @Serializable
    data class BongaQrMintRequest(
        val trip_id: String? = null,
        val scope: String = "pay",
    )

    /**
     * No defaults, so decoding fails if any field is missing.
     */
    @Serializable
    data class BongaQrMintResponse(
        val token: String,
        val user_id: String,
        val expires_at_ms: Long,
    )


    /**
     * Property names are the JSON keys. Fields with defaults may be absent from the payload, but
     * decoding fails if any other field is missing.
     */
    @Serializable data class BongaTrip(
        val id: String,
        val rider_user_id: String,
        val pickup_lat: Double, val pickup_lng: Double, val pickup_label: String? = null,
        val drop_lat: Double, val drop_lng: Double, val drop_label: String? = null,
        val fare_estimate_npr: Double? = null,
        val status: String,
        val accepted_driver_id: String? = null,
        val hailed_at_ms: Long,
        val accepted_at_ms: Long? = null,
        val ended_at_ms: Long? = null,
        val cancel_reason: String? = null
    )

    /**
     * Amounts are Doubles in NPR, not integer minor units.
     */
    @Serializable data class BongaSettleRequest(val qr_token: String, val amount_npr: Double)
    @Serializable data class BongaSettleReceipt(
        val payment_id: String, val trip_id: String,
        val amount_npr: Double, val settled_at_ms: Long, val receipt_hash: String
    )

    /**
     * Property names serve as JSON keys, so snake_case must match the wire format; fields defaulting
     * to null may be absent, the others are required.
     */


    // Contact data model, with its serializable fields and their defaults.


/**
 * Only user_id is required; decoding uses these defaults for any other missing field.
 */
@Serializable data class Contact(
    val user_id: String,
    val display_name: String = "",
    val initials: String = "",
    val avatar_photo_id: String? = null,
    val verified: Boolean = false,
    val title: String? = null,
    val handle: String? = null,
)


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

    /**
     * Snake_case property names are used verbatim as serialized keys.
     */
    @Serializable data class DeviceToken(
        val id: String,
        val user_id: String,
        val platform: String,
        val token: String,
        val registered_at_ms: Long,
        val last_seen_ms: Long,
    )
    /**
     * Has no properties, so it serializes with no fields.
     */
    @Serializable private class EmptyBody
    @Serializable data class FollowBody(val user_id: String)

    /**
     * Absent fields decode to these defaults instead of failing.
     */
    @Serializable
    data class FollowListResponse(
        val user_ids: List<String> = emptyList(),
        val requested: List<String> = emptyList(),
    )

    /**
     * Only user_id must be present when decoding.
     */
    @Serializable
    data class FollowOutcome(
        val user_id: String,
        val created: Boolean = false,
        val status: String? = null,
    )

    /**
     * Only user_id is required; absent fields decode to these defaults.
     */
    @Serializable
    data class FollowRequest(
        val user_id: String,
        val display_name: String = "",
        val initials: String = "",
        val avatar_photo_id: String? = null,
        val verified: Boolean = false,
        val created_at_ms: Long = 0L,
    )

    /**
     * A missing status decodes as an empty string.
     */
    @Serializable
    data class FollowRequestOutcome(
        val user_id: String,
        val status: String = "",
    )


    @Serializable
    data class FollowRequestsResponse(val requests: List<FollowRequest> = emptyList())

    /**
     * Every field has a default, so absent keys decode as zero counts and status "none".
     */
    @Serializable
    data class FollowStats(
        val user_id: String? = null,
        val followers: Long = 0,
        val following: Long = 0,
        val status: String = "none",
        val follows_me: Boolean = false,
        val requested_me: Boolean = false,
        val can_message: Boolean = false
    )

  // ---- History ----
  @Serializable
  data class HistoryResponse(
    val messages: List<StoredMessage>,
    val reactions: List<ReactionRow>,
  )


  // ---- Identity (X25519) ---------------------------------------------------------
  /** Request body carrying this user's base64-encoded identity public key. */
  @Serializable
  data class IdentityKeyRequest(
    val public_key_b64: String,
  )

  /** Identity public key of a user, as returned for that user's id. */
  @Serializable
  data class IdentityKeyResponse(
    val user_id: String,
    val identity_key_x25519: String,
  )

    @Serializable
    data class MeetJoinResponse(
        val url: String,
        val token: String,
        val room: String,
        val identity: String,
    )

    /**
     * A missing url key decodes to null instead of failing.
     */
    @Serializable
    data class MeetStatusResponse(
        val enabled: Boolean,
        val url: String? = null,
    )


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


    /**
     * Only user_id is required; absent JSON keys take these defaults when decoding.
     */
    @Serializable data class PersonHit(
        val user_id: String, val display_name: String = "", val initials: String = "",
        val avatar_photo_id: String? = null, val verified: Boolean = false,
        val status: String = "none", val follows_me: Boolean = false,
        val handle: String? = null,
    )

    @Serializable private class NoBody

  /**
   * Null-default fields may be absent; missing id, lang or body fails decoding.
   */
  @Serializable
  data class PostTranslation(
    val id: String,
    val lang: String,
    val title: String? = null,
    val body: String,
    val machine: Boolean? = null,
    val same: Boolean? = null,
    val cached: Boolean? = null
  )

    /**
     * Only user_id is required; any other field absent from the payload decodes to its default.
     */
    @Serializable data class PublicProfile(
        val user_id:         String,
        val display_name:    String  = "",
        val title:           String  = "",
        val initials:        String  = "",
        val avatar_photo_id: String? = null,
        val verified:        Boolean = false,
        val handle:          String? = null,
    )

    /**
     * exclusive defaults to true when omitted.
     */
    @Serializable data class ReactOneReq(
        val emoji:     String,
        val exclusive: Boolean = true,
    )

    @Serializable data class ReactReq(val emoji: String)
    /**
     * Fields absent from the payload decode as inactive with empty emoji.
     */
    @Serializable data class ReactResult(val active: Boolean = false, val emoji: String = "")
    @Serializable data class ReactionRow(val msg_id: String, val from_id: String, val emoji: String)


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

    /**
     * Groups API payload types; property names are used as JSON keys.
     */


    // Response returned when an OTP is started: the masked phone number and the expiry time.
    @Serializable
    data class StartOtpResponse(
        val masked_number: String,
        val expires_in: Int
    )

    /**
     * Names match JSON keys as written; email, ward and photo_url may be absent and then decode as
     * null.
     */
    @Serializable data class Citizen(
        val id: String,
        val name: String,
        val email: String? = null,
        val district: String,
        val municipality: String,
        val municipality_code: String,
        val ward: Int? = null,
        val photo_url: String? = null,
    )

    @Serializable
    data class StatusReaction(val emoji: String, val count: Long, val reacted: Boolean)

    /**
     * A missing article_title decodes as null and a missing my_reactions as an empty list.
     */
    @Serializable data class StatusPost(
        val id: String,
        val author: String,
        val body: String,
        val created_at_ms: Long,
        val ministry: String,
        val author_name: String,
        val author_initials: String,
        val reactions: List<StatusReaction>,
        val reply_count: Long,
        val article_title: String? = null,
        val my_reactions: List<String> = emptyList(),
    )

    // Serializable status reaction data classes: an emoji with its count,
    // and a reactor's user details.


    /** One row of the reactor list. */
    @Serializable
    data class StatusReactor(
        val user_id: String,
        val name: String,
        val handle: String? = null,
        val initials: String = "",
        val avatar_photo_id: String? = null,
        val verified: String? = null,
        val emoji: String,
        val ts_ms: Long = 0,
    )

    // Holds the StatusReactors model, a serializable class with a post id and a list of reactors
    // that defaults to an empty list.

    /**
     * Missing reactors decode as empty; a missing post_id fails decoding.
     */
    @Serializable
    data class StatusReactors(
        val post_id: String,
        val reactors: List<StatusReactor> = emptyList()
    )


    /**
     * Property names are the JSON keys as written; fields with defaults may be missing from
     * incoming payloads.
     */
    @Serializable
    data class StatusReply(
        val id:            String,
        val post_id:       String,
        val author:        String,
        val body:          String,
        val created_at_ms: Long,
        // Optional author details, null when absent.
        val author_name:   String? = null,
        val author_handle: String? = null,
        // Emoji reactions on this reply and the logged-in user's pick.
        val reactions:     List<StatusReaction> = emptyList(),
        val my_reaction:   String? = null,
    )

    // Serializable message and thread-summary data types.


    /**
     * Property names double as JSON keys, so renaming one changes the serialized format.
     */
    @Serializable
    data class StoredMessage(
        val id: String,
        val from_id: String,
        val to_id: String,
        val body: String,
        val ts: Long,
    )

    @Serializable
    data class ThreadSummary(
        val peer_id: String,
        val last_body: String,
        val last_ts: Long,
        val last_from: String,
        val unread: Long,
    )

    // The Api object holds the serializable TrustedIp data class, which holds one trusted IP entry.


    /**
     * Property names are the wire keys; a missing label decodes as null.
     */
    @Serializable data class TrustedIp(
        val id: String,
        val owner_sub: String,
        val ip: String,
        val label: String? = null,
        val added_at_ms: Long
    )


    // ── Auth: Profile ─────────────────────────────────────────────────────────

    @Serializable
    data class UserProfile(
        val user_id:       String,
        val display_name:  String,
        val ministry:      String,
        val title:         String,
        val initials:      String,
        val phone_number:  String? = null,
        val email:         String? = null,
        val created_at_ms: Long,
        val identity_key_x25519: String? = null,
    ) {
        /**
         * Getter-only properties have no backing field, so serialization skips them; the
         * snake_case constructor names remain the JSON keys.
         */
        val userId:              String  get() = user_id
        /**
         * Null when the profile omits identity_key_x25519.
         */
        val identityKeyX25519:   String? get() = identity_key_x25519
    }

    // ── V2 response: status code and body ────────────────────────────────────

    class V2Response(val code: Int, val body: String)


    // Serializable vault file models: VaultFile and its VaultFileEnvelope wrapper.


    /**
     * Snake_case names are the wire keys; a missing relation decodes as null.
     */
    @Serializable
    data class VaultFile(
        val id: String,
        val owner_id: String,
        val name: String,
        val mime: String,
        val size_bytes: Long,
        val created_at_ms: Long,
        val relation: String? = null
    )

    /**
     * Holds one VaultFile under the "file" key.
     */
    @Serializable
    data class VaultFileEnvelope(
        val file: VaultFile
    )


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
