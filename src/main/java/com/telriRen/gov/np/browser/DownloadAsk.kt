package com.telriRen.gov.np.browser

/** Pending file download awaiting the user's Download/Cancel decision. */
internal class DownloadAsk(
    val url: String,
    val fileName: String,
    val mime: String,
    val size: Long,
    val host: String,
    val userAgent: String?,
)
