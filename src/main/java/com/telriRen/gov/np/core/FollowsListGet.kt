/*
 * Lists follows with a GET on Api.BASE plus path and decodes the JSON into Api.FollowListResponse.
 * Failures surface as exceptions, never as an empty list.
 */
package com.telriRen.gov.np.core

import okhttp3.Request

internal suspend fun followsListGet(path: String): Api.FollowListResponse {
    val url = Api.BASE + path
    val request = Api.maybeAuth(Request.Builder().url(url)).get().build()

    val response = Api.client.newCall(request).execute()

    response.use {
        // The session-expiry report comes before the success check, so a 401 is both reported and
        // thrown.
        if (response.code == 401) Api.reportSessionExpired()
        if (!response.isSuccessful) throw Api.httpErrorOf(response, path)

        val body = response.body?.string() ?: ""
        if (response.code == 204 || body.isBlank()) {
            throw Api.HttpError(response.code, path)
        }

        return Api.json.decodeFromString(Api.FollowListResponse.serializer(), body)
    }
}
