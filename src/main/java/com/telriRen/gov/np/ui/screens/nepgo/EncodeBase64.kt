package com.telriRen.gov.np.ui.screens.nepgo

import android.util.Base64

// Encodes the upload payload without line breaks.
internal fun encodeBase64(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.NO_WRAP)
