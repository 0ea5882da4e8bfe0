/*
 * Click handler that puts its office file into the shared deleting state, replacing whatever file
 * was held there.
 */
package com.telriRen.gov.np.ui.screens.office

private class DocumentsDeleteAction(
    private val file: com.telriRen.gov.np.core.OfficeApi.OfficeFile,
    private val deleting: androidx.compose.runtime.MutableState<com.telriRen.gov.np.core.OfficeApi.OfficeFile?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = file
    }

}
