/*
 * Makes a temp file for a capture, or returns null if creation throws.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import android.content.Context
import java.io.File

internal fun newTempFileOrNull(context: Context): File? = runCatching { KycImage.newTempFile(context) }.getOrNull()
