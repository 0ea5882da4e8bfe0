/*
 * Sends an optionally authorized DELETE; any unsuccessful status throws and the response body is
 * never read.
 */
package com.telriRen.gov.np.core

import okhttp3.Request

internal suspend fun delete2(path: String) {
  val req = Api.maybeAuth(Request.Builder().url(Api.BASE + path)).delete().build()
  Api.client.newCall(req).execute().use { res ->
    if (res.code == 401) Api.reportSessionExpired()
    if (!res.isSuccessful) throw Api.httpErrorOf(res, path)
  }
}
