package com.telriRen.gov.np.core

import android.content.Context
import coil.request.ImageRequest
import java.io.InputStream
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// This file holds one slice of the Api object, which wraps the app's remote endpoints.
// This slice covers the AI, status feed, reaction and reply calls, trusted IP and vault
// operations, Bonga trip calls, and the shared request helpers those calls rely on.
// Members this code uses that are declared in other parts of the object:
//   val BASE: String and val client: OkHttpClient, with their initializers
//   json, the serialization format used by the request helpers
//   class AIChatRequest
//   class AIChatResponse
//   class AISearchRequest
//   class AISearchResponse
//   class AddTrustedIpReq
//   class BongaAcceptRequest
//   class BongaCancelRequest
//   class BongaOfferRequest
//   class BongaQrMintRequest
//   class BongaQrMintResponse
//   class BongaSettleReceipt
//   class BongaSettleRequest
//   class CreateStatusReq
//   class PostTranslation
//   class ReactOneReq
//   class ReactReq
//   class ReactResult
//   class StatusPost
//   class StatusReactor
//   class StatusReactors
//   class StatusReply
//   class TrustedIp
//   class VaultFile
object Api {

    /**
     * Read by request helpers on IO threads, so writes must be visible across threads. With a null
     * or empty value, requests go out without an Authorization header.
     */
    @Volatile
    private var sessionToken: String? = null

    /** Non-2xx response; [errorCode] is the `error` field of a JSON error body, if any. */
    class HttpError(
        val code: Int,
        val path: String,
        val errorCode: String? = null,
    ) : RuntimeException("HTTP $code on $path") {
        /**
         * True only for 403 with error "not_connected". Other 403 responses give false.
         */
        val isNotConnected: Boolean
            get() = code == 403 && errorCode == "not_connected"
    }

    /** Raw status code and body of a v2 call. */
    class V2Response(
        val code: Int,
        val body: String,
    )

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
        // OkHttp rejects a null body for methods that require one, such as POST, and rejects any
        // body on GET or HEAD.
        val rb = jsonBody?.toRequestBody("application/json".toMediaTypeOrNull())
        val builder = Request.Builder().url("$BASE$path")
            .method(method, rb)
            .maybeAuth()
        // Any status is returned without throwing, so callers must check code. Network failures
        // still throw.
        client.newCall(builder.build()).execute().use { res ->
            V2Response(
                code = res.code,
                body = res.body?.string().orEmpty(),
            )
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
        val req = Request.Builder().url(url).build()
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
        val code2 = if (raw.startsWith("{")) {
            try { JSONObject(raw).optString("error").takeIf { it.isNotEmpty() } } catch (_: Throwable) { null }
        } else null
        return HttpError(res.code, path, code2)
    }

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
                if (!res.isSuccessful) throw httpErrorOf(res, path)
            }
        }
    }

    private suspend fun getVoid(path: String) {
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url("$BASE$path").get().maybeAuth().build()
            client.newCall(req).execute().use { res ->
                if (!res.isSuccessful) throw httpErrorOf(res, path)
            }
        }
    }

    /**
     * Form encoding, so "a b/c" becomes "a+b%2Fc". A slash cannot split the path, and a space is
     * sent as "+".
     */
    internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** Send [method] to [path] with an optional JSON body and return the response body text. */
    suspend fun rawJson(method: String, path: String, jsonBody: String? = null): String =
        withContext(Dispatchers.IO) {
            val rb = jsonBody?.toRequestBody("application/json".toMediaTypeOrNull())
            val req = Request.Builder().url("$BASE$path")
                .method(method, rb)
                .maybeAuth()
                .build()
            // Unlike v2, this throws HttpError on any non-2xx status.
            client.newCall(req).execute().use { res ->
                if (!res.isSuccessful) throw httpErrorOf(res, path)
                res.body?.string().orEmpty()
            }
        }

    /** GET [path] as raw bytes, refusing bodies larger than [maxBytes]. */
    suspend fun rawBytes(path: String, maxBytes: Long = 8000000L): ByteArray =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url("$BASE$path").get().maybeAuth().build()
            client.newCall(req).execute().use { res ->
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
                if (!res.isSuccessful) throw httpErrorOf(res, path)
            }
        }
    }
}
