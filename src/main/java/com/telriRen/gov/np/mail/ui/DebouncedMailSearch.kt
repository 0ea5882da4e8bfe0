/*
 * Waits 350 ms, then starts a fresh search with reset set, which writes results, cursor, loading
 * and error into the caller's states.
 */
package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailThread

import kotlinx.coroutines.delay

private suspend fun debouncedMailSearch(
    filters: MailApi.Filters,
    results: androidx.compose.runtime.MutableState<List<MailThread>>,
    searched: androidx.compose.runtime.MutableState<Boolean>,
    cursor: androidx.compose.runtime.MutableState<String?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>
) {
    // Debounce filter changes before starting a new search.
    delay(350L)
    // If the coroutine is cancelled during the delay, delay throws and this search never starts.
    runMailSearch(filters, results, searched, cursor, loading, error, reset = true)
}
