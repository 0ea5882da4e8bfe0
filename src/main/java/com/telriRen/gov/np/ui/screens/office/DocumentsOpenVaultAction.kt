/*
 * Click handler bound to one vault file that passes it, with the router and tab state, to
 * openVault.
 */
package com.telriRen.gov.np.ui.screens.office

private class DocumentsOpenVaultAction(
    private val file: com.telriRen.gov.np.core.Api.VaultFile,
    private val router: com.telriRen.gov.np.Router,
    private val tab: androidx.compose.runtime.MutableIntState,
) : () -> Unit {
    override fun invoke() {
        openVault(router, tab, file)
    }

}
