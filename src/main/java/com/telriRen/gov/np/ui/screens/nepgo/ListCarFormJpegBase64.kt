package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import android.net.Uri

/**
 * Turn a picked gallery uri into a base64 JPEG string; [jpegBase64] does the
 * decode/encode.
 */
private suspend fun loadJpegBase64(ctx: Context, uri: Uri): String? =
    jpegBase64(ctx, uri)
