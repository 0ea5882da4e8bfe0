package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.ui.graphics.ImageBitmap

// Builds the preview bitmap for an accepted capture.
internal fun decodeThumbnail(bytes: ByteArray): ImageBitmap = KycImage.thumbnail(bytes, 1200)
