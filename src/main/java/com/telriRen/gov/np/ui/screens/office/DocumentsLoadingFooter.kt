/*
 * Lazy-list footer item that only draws the shared Loading indicator in the given palette.
 */
package com.telriRen.gov.np.ui.screens.office

private class DocumentsLoadingFooter(
    private val colors: com.telriRen.gov.np.ui.theme.PaperColors,
) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke() {
        Loading(colors)
    }

}
