package com.telriRen.gov.np.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST a `RegisterDeviceRequest` as JSON and decode the `DeviceToken` the
 *  server answers with. A failed status maps through `httpErrorOf`; a 204 or
 *  blank body is an `HttpError`, since a body is expected. */
suspend fun registerDevice(body: Api.RegisterDeviceRequest, path: String): Api.DeviceToken = withContext(Dispatchers.IO) {
        val bodyJson = Api.json.encodeToString(Api.RegisterDeviceRequest.serializer(), body)
        val request = Api.maybeAuth(Request.Builder().url(Api.BASE + path))
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .build()
        Api.client.newCall(request).execute().use { resp ->
            if (resp.code == 401) Api.reportSessionExpired()
            // The 401 was already reported above; it still throws here through httpErrorOf.
            if (!resp.isSuccessful) throw Api.httpErrorOf(resp, path)
            // A missing body becomes "", which the blank check rejects. A 204 passes isSuccessful,
            // so it gets its own test.
            val text = resp.body?.string().orEmpty()
            // A 204 or an empty body where a response body is expected is an error.
            if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
            // Malformed JSON makes the decoder throw; there is no fallback DeviceToken.
            Api.json.decodeFromString(Api.DeviceToken.serializer(), text)
        }
    }
