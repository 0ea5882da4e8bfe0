/*
 * Lazy-list item that renders one error text via ErrorLine and offers a retry that repeats the
 * load using the stored scope, router and error states.
 */
package com.telriRen.gov.np.ui.screens.office

private class DocumentsErrorLine(
    private val e: String,
    private val colors: com.telriRen.gov.np.ui.theme.PaperColors,
    private val refreshing: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val router: com.telriRen.gov.np.Router,
    private val officeErr: androidx.compose.runtime.MutableState<String?>,
    private val filesErr: androidx.compose.runtime.MutableState<String?>,
) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke() {
        ErrorLine(e, colors) {
            // The flag goes on first, then load receives it along with both error states, so all
            // of them come from one shared set.
            refreshing.value = true
            load(scope, router, officeErr, filesErr, refreshing)
        }
    }

}
