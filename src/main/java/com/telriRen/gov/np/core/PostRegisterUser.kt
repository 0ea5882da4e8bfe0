package com.telriRen.gov.np.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST a `RegisterUserRequest` as JSON and decode the `UserProfile` the
 *  server answers with. A failed status maps through `httpErrorOf`; a 204 or
 *  blank body is an `HttpError`, since a body is expected. */
suspend fun registerUser(body: Api.RegisterUserRequest, path: String): Api.UserProfile = withContext(Dispatchers.IO) {
        val bodyJson = Api.json.encodeToString(Api.RegisterUserRequest.serializer(), body)
        val request = Api.maybeAuth(Request.Builder().url(Api.BASE + path))
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .build()
        Api.client.newCall(request).execute().use { resp ->
            if (resp.code == 401) Api.reportSessionExpired()
            // A 401 reaches this throw after the session handler has already been told.
            if (!resp.isSuccessful) throw Api.httpErrorOf(resp, path)
            // A null body turns into "", so the blank check below catches it. A 204 counts as
            // successful and needs its own test.
            val text = resp.body?.string().orEmpty()
            // A 204 or an empty body where a response body is expected is an error.
            if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
            // If the JSON doesn't match UserProfile, the decoder throws instead of returning a
            // profile.
            Api.json.decodeFromString(Api.UserProfile.serializer(), text)
        }
    }
