/*
 * Starts a fresh search with reset set, the same call debouncedMailSearch makes, but with no 350
 * ms wait first.
 */
package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailThread

private suspend fun restartMailSearch(
    filters: MailApi.Filters,
    results: androidx.compose.runtime.MutableState<List<MailThread>>,
    searched: androidx.compose.runtime.MutableState<Boolean>,
    cursor: androidx.compose.runtime.MutableState<String?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>
) {
    runMailSearch(filters, results, searched, cursor, loading, error, reset = true)
}
