/*
 * Loads a list of BongaTrip with a blocking GET, using the same status and body checks as the
 * payments fetch, and returns either a fully decoded list or throws.
 */
package com.telriRen.gov.np.core

import com.telriRen.gov.np.core.Api.BASE
import com.telriRen.gov.np.core.Api.BongaTrip
import com.telriRen.gov.np.core.Api.HttpError
import com.telriRen.gov.np.core.Api.client
import com.telriRen.gov.np.core.Api.httpErrorOf
import com.telriRen.gov.np.core.Api.json
import com.telriRen.gov.np.core.Api.maybeAuth
import com.telriRen.gov.np.core.Api.reportSessionExpired
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request

// A 204 or a blank body surfaces as HttpError rather than an empty list.
internal fun apiBongaMyTrips(path: String): List<BongaTrip> {
    val req = maybeAuth(Request.Builder().url(BASE + path)).get().build()
    // use closes the response on every path, including the throws inside the block, so the
    // connection is released.
    return client.newCall(req).execute().use { r ->
        if (r.code == 401) reportSessionExpired()
        if (!r.isSuccessful) throw httpErrorOf(r, path)
        val text = r.body?.string().orEmpty()
        if (r.code == 204 || text.isBlank()) throw HttpError(r.code, path)
        json.decodeFromString(ListSerializer(BongaTrip.serializer()), text)
    }
}
