/*
 * Serializes an OTP verification request to JSON, posts it to the caller-given path under
 * Api.BASE, and decodes the reply. Errors are checked in order: a 401 reports session expiry, any
 * non-2xx response throws, and an empty or 204 success also throws.
 */
package com.telriRen.gov.np.core

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

    suspend fun verifyOtpPostCall(body: Api.VerifyOtpRequest, path: String): Api.VerifyOtpResponse {
        val payload = Api.json.encodeToString(body)
        val req = Api.maybeAuth(Request.Builder().url(Api.BASE + path))
            .post(payload.toRequestBody("application/json".toMediaType()))
            .build()
        Api.client.newCall(req).execute().use { resp ->
            if (resp.code == 401) Api.reportSessionExpired()
            if (!resp.isSuccessful) throw Api.httpErrorOf(resp, path)
            val s = resp.body?.string().orEmpty()
            if (resp.code == 204 || s.isBlank()) throw Api.HttpError(resp.code, path)
            return Api.json.decodeFromString<Api.VerifyOtpResponse>(s)
        }
    }
