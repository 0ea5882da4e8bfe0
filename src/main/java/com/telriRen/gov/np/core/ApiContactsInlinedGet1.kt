/*
 * Loads contacts by an optionally authorized GET and decodes the JSON array body.
 */
package com.telriRen.gov.np.core

import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request

suspend fun contactsInlinedGet1(path: String): List<Api.Contact> {
  val req = Api.maybeAuth(Request.Builder().url(Api.BASE + path)).get().build()
  return Api.client.newCall(req).execute().use { res ->
    if (res.code == 401) Api.reportSessionExpired()
    // A 401 still reaches this check after reportSessionExpired runs, so it throws the error built
    // by httpErrorOf.
    if (!res.isSuccessful) throw Api.httpErrorOf(res, path)
    val text = res.body?.string() ?: ""
    if (res.code == 204 || text.isBlank()) throw Api.HttpError(res.code, path)
    Api.json.decodeFromString(ListSerializer(Api.Contact.serializer()), text)
  }
}
