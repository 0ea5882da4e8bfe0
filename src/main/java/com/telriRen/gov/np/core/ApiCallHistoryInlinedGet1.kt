/*
 * Fetches call-history rows by an optionally authorized GET on Api.BASE plus path and decodes the
 * JSON array body.
 */
package com.telriRen.gov.np.core

import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request

suspend fun callHistoryInlinedGet1(path: String): List<Api.CallHistoryRow> {
  val req = Api.maybeAuth(Request.Builder().url(Api.BASE + path)).get().build()
  return Api.client.newCall(req).execute().use { res ->
    if (res.code == 401) Api.reportSessionExpired()
    if (!res.isSuccessful) throw Api.httpErrorOf(res, path)
    val text = res.body?.string() ?: ""
    // A server-side empty list must arrive as a JSON array; a 204 or blank body throws instead of
    // returning an empty list.
    if (res.code == 204 || text.isBlank()) throw Api.HttpError(res.code, path)
    Api.json.decodeFromString(ListSerializer(Api.CallHistoryRow.serializer()), text)
  }
}
