/*
 * Fetches one BongaDriverRow with a blocking GET and decodes the JSON reply; every failure ends in
 * an exception rather than a null or default value.
 */
package com.telriRen.gov.np.core

import com.telriRen.gov.np.core.Api.BASE
import com.telriRen.gov.np.core.Api.BongaDriverRow
import com.telriRen.gov.np.core.Api.HttpError
import com.telriRen.gov.np.core.Api.client
import com.telriRen.gov.np.core.Api.httpErrorOf
import com.telriRen.gov.np.core.Api.json
import com.telriRen.gov.np.core.Api.maybeAuth
import com.telriRen.gov.np.core.Api.reportSessionExpired
import okhttp3.Request

// 204 / blank body => HttpError, not null.
internal fun apiBongaDriverMe(path: String): BongaDriverRow {
    val req  = maybeAuth(Request.Builder().url(BASE + path)).get().build()
    return client.newCall(req).execute().use { r ->
        if (r.code == 401) reportSessionExpired()
        if (!r.isSuccessful) throw httpErrorOf(r, path)
        // A body can be read only once; a missing body becomes an empty string so the blank check
        // below catches it.
        val text = r.body?.string().orEmpty()
        if (r.code == 204 || text.isBlank()) throw HttpError(r.code, path)
        json.decodeFromString(BongaDriverRow.serializer(), text)
    }
}
