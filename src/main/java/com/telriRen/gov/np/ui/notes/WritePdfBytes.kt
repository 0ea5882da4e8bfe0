/*
 * Returns the PDF from writePdf as bytes and deletes the file after a successful read.
 */
package com.telriRen.gov.np.ui.notes

import android.content.Context

suspend fun writePdfBytes(
    ctx: Context,
    title: String,
    plain: String,
): ByteArray {
    val f = writePdf(ctx, title, plain)
    val bytes = f.readBytes()
    f.delete()
    return bytes
}
