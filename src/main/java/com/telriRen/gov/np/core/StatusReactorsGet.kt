/*
 * GETs BASE plus path and decodes the reactors of a status; use closes the response on every exit,
 * whether it returns or throws.
 */
package com.telriRen.gov.np.core

import okhttp3.Request

/** GET the reactors of a status. */
internal suspend fun Api.statusReactorsGet(path: String): Api.StatusReactors {
    val req = Api.maybeAuth(Request.Builder().url(BASE + path)).get().build()
    client.newCall(req).execute().use { resp ->
        if (resp.code == 401) Api.reportSessionExpired()
        if (!resp.isSuccessful) throw Api.httpErrorOf(resp, path)
        val text = resp.body?.string().orEmpty()
        // A 204 or a blank 200 throws rather than yielding an empty result.
        if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
        return json.decodeFromString(Api.StatusReactors.serializer(), text)
    }
}
