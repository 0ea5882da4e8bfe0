/*
 * GETs BASE plus path and decodes the body as a JSON array of StatusReply.
 */
package com.telriRen.gov.np.core

import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request

/** GET a comment list. */
internal suspend fun Api.statusRepliesGet(path: String): List<Api.StatusReply> {
    val req = Api.maybeAuth(Request.Builder().url(BASE + path)).get().build()
    client.newCall(req).execute().use { resp ->
        if (resp.code == 401) Api.reportSessionExpired()
        if (!resp.isSuccessful) throw Api.httpErrorOf(resp, path)
        // A null body reads as empty, so an empty list must arrive as "[]", because a blank body
        // throws below.
        val text = resp.body?.string().orEmpty()
        if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
        return json.decodeFromString(ListSerializer(Api.StatusReply.serializer()), text)
    }
}
