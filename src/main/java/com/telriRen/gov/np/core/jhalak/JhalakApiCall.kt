package com.telriRen.gov.np.core.jhalak

import com.telriRen.gov.np.core.Api
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends an authorized JSON request to [path] over the pinned client and returns
 * the response body (possibly empty). Throws JhalakApi.errorOf(...) on a non-2xx status.
 */
internal fun jhalakCall(path: String, body: String?, method: String): String {
    val req = JhalakApi.authed(Request.Builder().url(Api.baseUrl() + path))
        .header("Accept", "application/json")
    val mt = "application/json".toMediaType()
    // A null body still sends an empty JSON body on POST. Any method other than GET or DELETE is
    // sent as POST.
    val rb = (body ?: "").toRequestBody(mt)
    when (method) {
        "GET" -> req.get()
        "DELETE" -> if (body == null) req.delete() else req.delete(rb)
        else -> req.post(rb)
    }
    val resp = Api.pinnedClient().newCall(req.build()).execute()
    val text: String
    resp.use {
        // The body is read before the status check so the error carries the server's text. A 401
        // triggers onUnauthorized and still throws.
        text = it.body?.string().orEmpty()
        if (it.code == 401) Api.onUnauthorized()
        if (!it.isSuccessful) throw JhalakApi.errorOf(it.code, text)
    }
    return text
}
