/*
 * Row click handler that hands its bound office file, the router and the tab state to openOffice.
 */
package com.telriRen.gov.np.ui.screens.office

private class DocumentsOpenOfficeRowAction(
    private val file: com.telriRen.gov.np.core.OfficeApi.OfficeFile,
    private val router: com.telriRen.gov.np.Router,
    private val tab: androidx.compose.runtime.MutableIntState,
) : () -> Unit {
    override fun invoke() {
        openOffice(router, tab, file)
    }

}
