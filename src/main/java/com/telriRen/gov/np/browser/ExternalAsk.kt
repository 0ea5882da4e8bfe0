package com.telriRen.gov.np.browser

import android.content.Intent

/** A pending open-in-external-app request: the foreign intent + the question to ask. */
internal class ExternalAsk(
    val url: String,
    val intent: Intent?,
    val question: String,
)
