/*
 * Reads follow statistics with a GET on Api.BASE plus path and decodes the body as
 * Api.FollowStats, closing the response through use on every exit.
 */
package com.telriRen.gov.np.core

import okhttp3.Request

internal suspend fun followStatsGet(path: String): Api.FollowStats {
    val url = Api.BASE + path
    val request = Api.maybeAuth(Request.Builder().url(url)).get().build()

    val response = Api.client.newCall(request).execute()

    response.use {
        if (response.code == 401) Api.reportSessionExpired()
        if (!response.isSuccessful) throw Api.httpErrorOf(response, path)

        // string() reads the whole body into memory, and a null body becomes empty text, so it is
        // rejected below.
        val body = response.body?.string() ?: ""
        if (response.code == 204 || body.isBlank()) {
            // Treat empty 200/204 as an error for a non-void type
            throw Api.HttpError(response.code, path)
        }

        return Api.json.decodeFromString(Api.FollowStats.serializer(), body)
    }
}
