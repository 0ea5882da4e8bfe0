/*
 * Posts a caller-built JSON string to the call-quality endpoint with optional authorization.
 */
package com.telriRen.gov.np.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Fire-and-forget call-quality snapshot; any failure is swallowed.
 */
internal suspend fun postCallQuality(jsonBody: String) { runCatching {
  val req = Api.maybeAuth(Request.Builder().url(Api.BASE + "/v1/calls/quality"))
      .post(jsonBody.toRequestBody("application/json".toMediaType())).build()
  // The status is never checked, so an error reply is ignored and closed unread.
  Api.client.newCall(req).execute().close()
} }
