package com.telriRen.gov.np.core.nc2app

import org.json.JSONObject

/** An HTTP error with the server's `{error}` code and parsed body. */
internal class Nc2HttpException(val code: Int, val err: String, val body: JSONObject) :
    Exception("HTTP $code $err")
