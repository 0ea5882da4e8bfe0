/*
 * Sends authenticated JSON requests to the finance backend and returns each response as a
 * JSONObject. Every public method wraps its payload under one key and goes through call, which
 * adds the bearer token, chooses the verb and turns any non-2xx status into HttpError. The rule
 * methods run on the IO dispatcher, while bulk blocks the calling thread.
 */
package com.telriRen.gov.np.smsimport

import com.telriRen.gov.np.core.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * API client for SMS import. Uses OkHttp directly through the pinned client.
 *
 *   • POST /v1/finance/entries/bulk — bulk entry import
 *   • GET  /v1/finance/sms-rules    — pull category hints
 *   • PUT  /v1/finance/sms-rules    — push category hints
 */
object SmsImportApi {
    private val JSON_MT = "application/json; charset=utf-8".toMediaType()

    class HttpError(val code: Int, message: String) : Exception(message)

    private fun call(method: String, path: String, body: String?): JSONObject {
        val req = Request.Builder()
            .url(Api.baseUrl() + path)
            .header("Accept", "application/json")
            .apply {
                val t = Api.sessionToken
                // A missing or empty token fails here with code 401, before any request is sent.
                if (t.isNullOrEmpty()) throw HttpError(401, "Please sign in to DigiNepal first.")
                header("Authorization", "Bearer $t")
            }
            .apply {
                // Non-GET verbs always carry a body, and a null body is sent as "{}".
                if (method == "GET") get()
                else method(method, (body ?: "{}").toRequestBody(JSON_MT))
            }
            .build()

        Api.pinnedClient().newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // Api.onUnauthorized runs first, and the HttpError below is still thrown.
            if (resp.code == 401) Api.onUnauthorized()
            if (resp.code !in 200..299) {
                // A 502 with an HTML body fails to parse, so the message falls back to "Something
                // went wrong (HTTP 502)."
                val msg = runCatching { JSONObject(text).optString("message") }.getOrNull()
                throw HttpError(resp.code, msg?.ifBlank { null }
                    ?: "Something went wrong (HTTP ${resp.code}).")
            }
            // A blank success body, such as a 204, yields an empty object.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    /** Import a JSON array of finance entries in one call. */
    fun bulk(entries: JSONArray): JSONObject =
        call("POST", "/v1/finance/entries/bulk",
            JSONObject().put("entries", entries).toString())

    suspend fun getRules(): JSONObject = withContext(Dispatchers.IO) {
        call("GET", "/v1/finance/sms-rules", null)
    }

    suspend fun putRules(rules: JSONArray): JSONObject = withContext(Dispatchers.IO) {
        call("PUT", "/v1/finance/sms-rules",
            JSONObject().put("rules", rules).toString())
    }
}
