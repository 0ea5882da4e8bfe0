package com.telriRen.gov.np.browser

// Checks the link; risky ones get a warning page, the rest are loaded.
internal suspend fun BrowserActivity.checkLink(url: String, host: String) {
    val result = LinkCheck.check(url)
    st.checking = false
    when (result.verdict) {
        // Only Suspicious and Dangerous stop the load; every other verdict marks the URL cleared
        // and loads it.
        LinkCheck.Verdict.Suspicious, LinkCheck.Verdict.Dangerous ->
            st.interstitial = Interstitial(
                url,
                result.verdict,
                result.reasons,
                SafeLinks.displayHost(host),
            )
        else -> {
            cleared.add(url)
            load(url)
        }
    }
}
