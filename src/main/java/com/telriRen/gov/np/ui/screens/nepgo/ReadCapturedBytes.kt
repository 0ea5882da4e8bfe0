package com.telriRen.gov.np.ui.screens.nepgo

import java.io.File
import java.io.InputStream

internal fun readCapturedBytes(temp: File?, open: () -> InputStream?): ByteArray {
    // A zero-length camera file means no photo was saved; report it as a retry
    // instead of a decode error.
    if (temp != null && temp.length() <= 0L) throw KycImageError("The camera didn't save a photo. Try again.")
    // With a null temp the length check is skipped and the stream is re-encoded.
    return KycImage.reencode(open)
}
