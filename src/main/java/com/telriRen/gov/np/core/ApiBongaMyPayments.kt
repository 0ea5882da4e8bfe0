/*
 * Loads a list of BongaPayment with a blocking GET, decoding the JSON array reply element by
 * element.
 */
package com.telriRen.gov.np.core

import com.telriRen.gov.np.core.Api.BASE
import com.telriRen.gov.np.core.Api.BongaPayment
import com.telriRen.gov.np.core.Api.HttpError
import com.telriRen.gov.np.core.Api.client
import com.telriRen.gov.np.core.Api.httpErrorOf
import com.telriRen.gov.np.core.Api.json
import com.telriRen.gov.np.core.Api.maybeAuth
import com.telriRen.gov.np.core.Api.reportSessionExpired
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request

// A 204 or a blank body surfaces as HttpError rather than an empty list.
internal fun apiBongaMyPayments(path: String): List<BongaPayment> {
    val req = maybeAuth(Request.Builder().url(BASE + path)).get().build()
    return client.newCall(req).execute().use { r ->
        if (r.code == 401) reportSessionExpired()
        if (!r.isSuccessful) throw httpErrorOf(r, path)
        val text = r.body?.string().orEmpty()
        // An empty array "[]" is not blank, so it still decodes to an empty list; only a missing
        // or whitespace-only body is rejected.
        if (r.code == 204 || text.isBlank()) throw HttpError(r.code, path)
        // Malformed JSON or a reply that is not an array makes decodeFromString throw rather than
        // return a partial list.
        json.decodeFromString(ListSerializer(BongaPayment.serializer()), text)
    }
}
