/*
 * Row click handler that hands its bound vault file, the router and the tab state to openVault.
 */
package com.telriRen.gov.np.ui.screens.office

private class DocumentsOpenVaultRowAction(
    private val file: com.telriRen.gov.np.core.Api.VaultFile,
    private val router: com.telriRen.gov.np.Router,
    private val tab: androidx.compose.runtime.MutableIntState,
) : () -> Unit {
    override fun invoke() {
        openVault(router, tab, file)
    }

}
