/*
 * Click handler that shares one office file by calling shareOffice with the coroutine scope, the
 * busy state and the Android context.
 */
package com.telriRen.gov.np.ui.screens.office

private class DocumentsShareOfficeAction(
    private val file: com.telriRen.gov.np.core.OfficeApi.OfficeFile,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<String?>,
    private val ctx: android.content.Context,
) : () -> Unit {
    override fun invoke() {
        shareOffice(scope, busy, ctx, file)
    }

}
