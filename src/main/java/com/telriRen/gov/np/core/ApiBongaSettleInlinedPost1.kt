package com.telriRen.gov.np.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// ── Bonga ─────────────────────────────────────────────────────────────
/** Posts a settle request and decodes the receipt from the response. An empty
 *  or 204 response is treated as an error. */
suspend fun bongaSettleInlinedPost1(body: Api.BongaSettleRequest, path: String): Api.BongaSettleReceipt {
  val payload = Api.json.encodeToString(Api.BongaSettleRequest.serializer(), body)
  val req = Api.maybeAuth(Request.Builder().url(Api.BASE + path))
      .post(payload.toRequestBody("application/json".toMediaType())).build()
  // use closes the response on every path, including the throws below.
  return Api.client.newCall(req).execute().use { res ->
    if (res.code == 401) Api.reportSessionExpired()
    if (!res.isSuccessful) throw Api.httpErrorOf(res, path)
    val text = res.body?.string() ?: ""
    // 204 passes isSuccessful, so an empty success is rejected here; a null body has already
    // become blank text.
    if (res.code == 204 || text.isBlank()) throw Api.HttpError(res.code, path)
    Api.json.decodeFromString(Api.BongaSettleReceipt.serializer(), text)
  }
}
