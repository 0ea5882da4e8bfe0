/*
 * Runs authenticated note requests on the IO dispatcher and reports every outcome as a status code
 * and body instead of throwing, so callers branch on Resp.ok and show Resp.message. A missing
 * session token returns a synthetic 401 (or null from getBytes) without any network call. A
 * transport IOException becomes code 0, which defaultMessage turns into the offline text. The
 * base64 helpers convert binary payloads to and from JSON strings.
 */
package com.telriRen.gov.np.notes

import android.util.Base64
import com.telriRen.gov.np.core.Api
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTP layer for the Notes feature.
 *
 * Requests go through Api.pinnedClient() with the Bearer from
 * Api.sessionToken; a 401 response calls Api.onUnauthorized().
 */
object NotesHttp {

    class Resp(val code: Int, val body: String) {
        val ok: Boolean get() = code in 200..299
        /**
         * Parses the body again on every access. An empty or malformed body gives an empty object,
         * so error becomes "" and message falls back to defaultMessage.
         */
        fun json(): JSONObject = try { JSONObject(body) } catch (_: Throwable) { JSONObject() }
        val error: String get() = json().optString("error")
        /** Server-provided message, else a generic fallback for the status code. */
        val message: String get() {
            val m = json().optString("message")
            return if (m.isNotBlank()) m else defaultMessage(code)
        }
    }

    /**
     * Code 0 is the transport-failure status that the request methods create. Any code not listed,
     * for example 500, gives "Request failed (500)."
     */
    fun defaultMessage(code: Int): String = when (code) {
        0 -> "You're offline. Changes are saved on this phone."
        401 -> "Your session expired. Sign in again."
        404 -> "Not found."
        413 -> "That's too large."
        429 -> "Too many requests. Try again in a little while."
        502, 503 -> "The service isn't available right now."
        else -> "Request failed ($code)."
    }

    class HttpFail(val code: Int, msg: String) : Exception(msg)

    suspend fun call(method: String, path: String, json: String? = null,
                     ifMatch: Long? = null): Resp = withContext(Dispatchers.IO) {
        val token = Api.sessionToken ?: return@withContext Resp(401, "")
        val b = Request.Builder().url(Api.baseUrl() + path)
            .header("Authorization", "Bearer $token")
            .header("Cache-Control", "no-store")
        /**
         * The version is sent quoted like an entity tag, so ifMatch 7 sends the header value "7"
         * with its quotes.
         */
        if (ifMatch != null) b.header("If-Match", "\"$ifMatch\"")
        /**
         * The body is built for every method but GET never attaches it. A null json becomes "{}"
         * for PUT and POST, while DELETE sends a body only when json was given.
         */
        val body = (json ?: "{}").toRequestBody("application/json".toMediaType())
        when (method) {
            "GET" -> b.get()
            "PUT" -> b.put(body)
            "DELETE" -> if (json == null) b.delete() else b.delete(body)
            else -> b.post(body) // any other method is sent as POST
        }
        try {
            // use closes the response after the body is read fully into a string. On a 401 the
            // session handler runs first, then the response is still returned.
            Api.pinnedClient().newCall(b.build()).execute().use { r ->
                val text = r.body?.string() ?: ""
                if (r.code == 401) Api.onUnauthorized()
                Resp(r.code, text)
            }
        } catch (e: IOException) {
            // Only IOException is caught here, so any other exception reaches the caller.
            Resp(0, "") // transport error
        }
    }

    /** Upload raw bytes with PUT and the Bearer header. */
    suspend fun putBytes(path: String, bytes: ByteArray): Resp = withContext(Dispatchers.IO) {
        val token = Api.sessionToken ?: return@withContext Resp(401, "")
        val b = Request.Builder().url(Api.baseUrl() + path)
            .header("Authorization", "Bearer $token")
            .put(bytes.toRequestBody("application/octet-stream".toMediaType()))
        try {
            Api.pinnedClient().newCall(b.build()).execute().use { r ->
                if (r.code == 401) Api.onUnauthorized()
                Resp(r.code, r.body?.string() ?: "")
            }
        } catch (e: IOException) { Resp(0, "") }
    }

    /** Bounded GET of raw bytes. Returns null on failure; responses whose
     *  declared length exceeds maxBytes are rejected before buffering. */
    suspend fun getBytes(path: String, maxBytes: Long): ByteArray? = withContext(Dispatchers.IO) {
        // With no token, the method returns null before any request, the same result as any other
        // failure.
        val token = Api.sessionToken ?: return@withContext null
        val b = Request.Builder().url(Api.baseUrl() + path)
            .header("Authorization", "Bearer $token")
            .header("Cache-Control", "no-store")
            .get()
        try {
            Api.pinnedClient().newCall(b.build()).execute().use { r ->
                if (r.code == 401) Api.onUnauthorized()
                if (!r.isSuccessful) null
                else {
                    val b2 = r.body ?: return@use null
                    // contentLength is -1 when the server declares no length, so this check
                    // passes. The size check after buffering catches that case: with maxBytes 1000
                    // and an undeclared 5000-byte body, -1 passes here, then 5000 > 1000 returns
                    // null.
                    if (b2.contentLength() > maxBytes) null else {
                        val bytes = b2.bytes()
                        if (bytes.size > maxBytes) null else bytes
                    }
                }
            }
        } catch (e: IOException) { null }
    }

    /** Multipart POST with the Bearer header. Longer timeouts for uploads. */
    suspend fun postMultipart(path: String, parts: MultipartBody): Resp = withContext(Dispatchers.IO) {
        val token = Api.sessionToken ?: return@withContext Resp(401, "")
        val b = Request.Builder().url(Api.baseUrl() + path)
            .header("Authorization", "Bearer $token")
            .post(parts)
        // newBuilder keeps the pinned client's settings and changes only the timeouts for this
        // upload.
        val client = Api.pinnedClient().newBuilder()
            .writeTimeout(10, TimeUnit.MINUTES).readTimeout(10, TimeUnit.MINUTES).build()
        try {
            client.newCall(b.build()).execute().use { r ->
                if (r.code == 401) Api.onUnauthorized()
                Resp(r.code, r.body?.string() ?: "")
            }
        } catch (e: IOException) { Resp(0, "") }
    }

    fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
    /** Accepts both base64url and standard base64. */
    fun unb64(s: String): ByteArray {
        val t = s.trim()
        // A '-' or '_' selects URL-safe decoding. A string without either character decodes with
        // the standard alphabet, which shares every other character with the URL-safe one.
        return if (t.contains('-') || t.contains('_'))
            Base64.decode(t, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        else Base64.decode(t, Base64.DEFAULT)
    }
}
