package com.telriRen.gov.np.mail.ui

// ── Navigation -------------------------------------------------------------
// The full-screen mail sub-views: list, Reader, Search, Settings and Compose.
sealed class MailRoute {
    data object List : MailRoute()
    /**
     * As data classes, routes with equal thread ids compare equal.
     */
    data class Reader(val threadId: String) : MailRoute()
    data class Compose(val seed: ComposeSeed) : MailRoute()
    data object Search : MailRoute()
    data object Settings : MailRoute()
}
