package com.telriRen.gov.np.core


/** Call a server endpoint with the given HTTP `method` and return the raw
 *  response text. `jsonBody` is sent as the request body (`{}` when absent)
 *  for every method except GET; unknown methods are sent as POST. A non-2xx
 *  throws a `ServerError` holding the server's short reason when it sent one,
 *  otherwise a code-distinguished sentence. */
suspend fun rawJson(path: String, jsonBody: String?, method: String): String = Api.rawJson(method, path, jsonBody)
