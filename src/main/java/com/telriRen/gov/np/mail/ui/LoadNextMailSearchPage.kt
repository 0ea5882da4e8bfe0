/*
 * Appends the next page of results by calling runMailSearch without reset, and gates that call on
 * three shared states.
 */
package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.MailApi
import com.telriRen.gov.np.mail.MailThread

private suspend fun loadNextMailSearchPage(
    nearEnd: androidx.compose.runtime.State<Boolean>,
    cursor: androidx.compose.runtime.MutableState<String?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    filters: MailApi.Filters,
    results: androidx.compose.runtime.MutableState<List<MailThread>>,
    searched: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>
) {
    // Returns early when the list is not near its end, when no cursor is held, or while loading is
    // true, so no second page request starts mid-load.
    if (!nearEnd.value || cursor.value == null || loading.value) return
    runMailSearch(filters, results, searched, cursor, loading, error, reset = false)
}
