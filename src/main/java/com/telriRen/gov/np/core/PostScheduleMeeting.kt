package com.telriRen.gov.np.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST a `CreateMeetingRequest` as JSON and decode the `Meeting` the
 *  server answers with. A failed status maps through `httpErrorOf`; a 204 or
 *  blank body is an `HttpError`, since a body is expected. */
suspend fun scheduleMeeting(body: Api.CreateMeetingRequest, path: String): Api.Meeting = withContext(Dispatchers.IO) {
        val bodyJson = Api.json.encodeToString(Api.CreateMeetingRequest.serializer(), body)
        val request = Api.maybeAuth(Request.Builder().url(Api.BASE + path))
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .build()
        Api.client.newCall(request).execute().use { resp ->
            if (resp.code == 401) Api.reportSessionExpired()
            // A 401 has already been reported before httpErrorOf turns it into the thrown error.
            if (!resp.isSuccessful) throw Api.httpErrorOf(resp, path)
            // A null body becomes "" and fails the blank check. A 204 is within isSuccessful,
            // hence the explicit code test.
            val text = resp.body?.string().orEmpty()
            // A 204 or an empty body where a response body is expected is an error.
            if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
            // Malformed or mismatched JSON throws from the decoder; no Meeting is returned.
            Api.json.decodeFromString(Api.Meeting.serializer(), text)
        }
    }
