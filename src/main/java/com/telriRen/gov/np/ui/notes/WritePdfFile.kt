/*
 * Returns the PDF file from writePdf, which is left on disk for the caller.
 */
package com.telriRen.gov.np.ui.notes

import android.content.Context
import java.io.File

suspend fun writePdfFile(
    ctx: Context,
    title: String,
    plain: String,
): File = writePdf(ctx, title, plain)
