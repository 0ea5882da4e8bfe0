/*
 * Click handler that shares one vault file by calling shareVault with the coroutine scope, the
 * busy state and the Android context.
 */
package com.telriRen.gov.np.ui.screens.office

private class DocumentsShareVaultAction(
    private val file: com.telriRen.gov.np.core.Api.VaultFile,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<String?>,
    private val ctx: android.content.Context,
) : () -> Unit {
    override fun invoke() {
        shareVault(scope, busy, ctx, file)
    }

}
