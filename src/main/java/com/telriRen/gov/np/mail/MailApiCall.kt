package com.telriRen.gov.np.mail

import com.telriRen.gov.np.core.Api

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * One mail call: [method] on [path] with an optional JSON [body], over the
 * pinned client with the bearer session. A 401 is reported to [Api].
 */
internal suspend fun callMailApi(
    path: String,
    body: JSONObject?,
    method: String,
): MailApi.Resp {
    // With no session token, this reports a 401 without any request, and onUnauthorized is not
    // called.
    val token = Api.sessionToken ?: return MailApi.Resp(401, "")
    val req = Request.Builder()
        .url(Api.baseUrl() + path)
        .header("Authorization", "Bearer $token")
        .header("Accept", "application/json")
        .header("Cache-Control", "no-store")
    // A null body still sends "{}" for PUT and POST. DELETE with a null body sends no body.
    val payload = (body?.toString() ?: "{}").toRequestBody("application/json".toMediaType())
    // Any method other than GET, PUT or DELETE is sent as POST.
    when (method) {
        "GET" -> req.get()
        "PUT" -> req.put(payload)
        "DELETE" -> if (body == null) req.delete() else req.delete(payload)
        else -> req.post(payload)
    }
    val resp = try {
        Api.pinnedClient().newCall(req.build()).execute()
    } catch (_: IOException) {
        // Status 0 marks a transport failure, distinct from every HTTP status.
        return MailApi.Resp(0, "")
    }
    return try {
        resp.use { r ->
            val text = r.body?.string().orEmpty()
            if (r.code == 401) Api.onUnauthorized()
            // Retry-After is passed back to the caller as is.
            MailApi.Resp(r.code, text, r.header("Retry-After"))
        }
    } catch (_: IOException) {
        MailApi.Resp(0, "")
    }
}
