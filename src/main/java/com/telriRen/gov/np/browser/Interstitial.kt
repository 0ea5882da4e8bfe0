package com.telriRen.gov.np.browser

/** Pending interstitial awaiting the user's decision. */
internal class Interstitial(
    val url: String,
    val verdict: LinkCheck.Verdict,
    val reasons: List<String>,
    val host: String,
)
