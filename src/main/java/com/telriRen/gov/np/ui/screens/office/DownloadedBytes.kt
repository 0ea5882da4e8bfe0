package com.telriRen.gov.np.ui.screens.office

import android.util.Base64

import org.json.JSONObject

/** Decodes the base64 `data` field of a download message. */
private fun decodeDownloadedBytes(m: JSONObject): ByteArray =
    Base64.decode(m.optString("data"), Base64.DEFAULT)
