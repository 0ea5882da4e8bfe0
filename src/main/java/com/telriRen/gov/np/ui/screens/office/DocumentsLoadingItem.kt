/*
 * Lazy-list item whose sole content is the shared Loading indicator drawn with the given palette.
 */
package com.telriRen.gov.np.ui.screens.office

private class DocumentsLoadingItem(
    private val colors: com.telriRen.gov.np.ui.theme.PaperColors,
) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke() {
        Loading(colors)
    }

}
