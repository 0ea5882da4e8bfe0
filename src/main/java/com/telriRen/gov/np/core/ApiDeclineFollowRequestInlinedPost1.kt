/*
 * Declines a follow request by posting an encoded Api.NoBody as JSON and decoding the returned
 * outcome; only a successful, non-204, non-blank reply yields a value.
 */
package com.telriRen.gov.np.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Decline someone's follow request. */
suspend fun declineFollowRequestInlinedPost1(body: Api.NoBody, path: String): Api.FollowRequestOutcome {
  // The marker is serialized like any request, so the POST always carries a JSON body.
  val payload = Api.json.encodeToString(Api.NoBody.serializer(), body)
  val req = Api.maybeAuth(Request.Builder().url(Api.BASE + path))
      .post(payload.toRequestBody("application/json".toMediaType())).build()
  return Api.client.newCall(req).execute().use { res ->
    if (res.code == 401) Api.reportSessionExpired()
    if (!res.isSuccessful) throw Api.httpErrorOf(res, path)
    val text = res.body?.string() ?: ""
    if (res.code == 204 || text.isBlank()) throw Api.HttpError(res.code, path)
    Api.json.decodeFromString(Api.FollowRequestOutcome.serializer(), text)
  }
}
