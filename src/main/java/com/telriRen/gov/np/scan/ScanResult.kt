package com.telriRen.gov.np.scan

import android.net.Uri

/** Result of a completed scan session. */
data class ScanResult(
    val pages: List<Uri>,
    val pdfUri: Uri?,
    val pdfPageCount: Int,
)
