/*
 * Sends a GET to the given path under Api.BASE and decodes the body as Api.WhoamiIp. A 401 also
 * reports session expiry, and non-2xx, 204 or blank responses throw rather than return.
 */
package com.telriRen.gov.np.core

import kotlinx.serialization.decodeFromString
import okhttp3.Request

    suspend fun whoamiIpGetCall(path: String): Api.WhoamiIp {
        val req = Api.maybeAuth(Request.Builder().url(Api.BASE + path)).get().build()
        Api.client.newCall(req).execute().use { resp ->
            if (resp.code == 401) Api.reportSessionExpired()
            if (!resp.isSuccessful) throw Api.httpErrorOf(resp, path)
            val s = resp.body?.string().orEmpty()
            if (resp.code == 204 || s.isBlank()) throw Api.HttpError(resp.code, path)
            return Api.json.decodeFromString<Api.WhoamiIp>(s)
        }
    }
