/*
 * Click handler that starts a reload: it raises the refreshing flag, then calls load with the
 * scope, router and both error states.
 */
package com.telriRen.gov.np.ui.screens.office

private class DocumentsRefreshAction(
    private val refreshing: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val router: com.telriRen.gov.np.Router,
    private val officeErr: androidx.compose.runtime.MutableState<String?>,
    private val filesErr: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Set first so the refreshing state is already on when load begins.
        refreshing.value = true
        load(scope, router, officeErr, filesErr, refreshing)
    }
}
