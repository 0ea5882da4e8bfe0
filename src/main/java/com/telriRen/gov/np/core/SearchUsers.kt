package com.telriRen.gov.np.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request

/** GET a route serving a JSON array of `PersonHit` and decode it. A failed
 *  status maps through `httpErrorOf`; a 204 or blank body is an `HttpError`,
 *  since a body is expected. */
suspend fun searchUsers(path: String): List<Api.PersonHit> = withContext(Dispatchers.IO) {
        val request = Api.maybeAuth(Request.Builder().url(Api.BASE + path))
            .get()
            .build()
        Api.client.newCall(request).execute().use { resp ->
            if (resp.code == 401) Api.reportSessionExpired()
            // execute() blocks, hence the IO dispatcher; a 401 was already reported before this
            // throws.
            if (!resp.isSuccessful) throw Api.httpErrorOf(resp, path)
            val text = resp.body?.string().orEmpty()
            // A 204 or an empty body where a response body is expected is an error.
            if (resp.code == 204 || text.isBlank()) throw Api.HttpError(resp.code, path)
            // An empty array "[]" isn't blank and decodes to an empty list; only a blank body or a
            // 204 fails.
            Api.json.decodeFromString(ListSerializer(Api.PersonHit.serializer()), text)
        }
    }
