/*
 * GETs BASE plus path and decodes a JSON array of ThreadSummary, throwing on any non-success
 * status, a 204 or a blank body.
 */
package com.telriRen.gov.np.core

import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request

/** GET a thread list. */
internal suspend fun Api.threadsGet(path: String): List<Api.ThreadSummary> {
    val req = Api.maybeAuth(Request.Builder().url(BASE + path)).get().build()
    client.newCall(req).execute().use { resp ->
        if (resp.code == 401) Api.reportSessionExpired()
        if (!resp.isSuccessful) throw Api.httpErrorOf(resp, path)
        // The body is read once here, because an OkHttp body can only be consumed a single time.
        val text = resp.body?.string().orEmpty()
        if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
        return json.decodeFromString(ListSerializer(Api.ThreadSummary.serializer()), text)
    }
}
