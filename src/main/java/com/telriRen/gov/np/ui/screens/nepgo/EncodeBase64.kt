package com.telriRen.gov.np.ui.screens.nepgo

import android.util.Base64

// Encodes the upload payload without line breaks.
internal fun encodeBase64(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.NO_WRAP)

/** A picked photo as a base64 JPEG, re-encoded by [KycImage.reencode] (car photos). */
internal fun jpegBase64(ctx: android.content.Context, uri: android.net.Uri): String =
    encodeBase64(KycImage.reencode { ctx.contentResolver.openInputStream(uri) })
