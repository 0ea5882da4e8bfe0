package com.telriRen.gov.np.mail.ui

/**
 * Takes nothing and returns nothing; fits a no-argument callback.
 */
private fun MailSearchNoop() {
    // Intentionally a no-op.
}
