/*
 * Fetches a post translation by an optionally authorized GET and decodes the JSON object, with use
 * closing the response once it is read.
 */
package com.telriRen.gov.np.core

import okhttp3.Request

suspend fun communityTranslateInlinedGet1(path: String): Api.PostTranslation {
  val req = Api.maybeAuth(Request.Builder().url(Api.BASE + path)).get().build()
  return Api.client.newCall(req).execute().use { res ->
    if (res.code == 401) Api.reportSessionExpired()
    if (!res.isSuccessful) throw Api.httpErrorOf(res, path)
    val text = res.body?.string() ?: ""
    if (res.code == 204 || text.isBlank()) throw Api.HttpError(res.code, path)
    Api.json.decodeFromString(Api.PostTranslation.serializer(), text)
  }
}
