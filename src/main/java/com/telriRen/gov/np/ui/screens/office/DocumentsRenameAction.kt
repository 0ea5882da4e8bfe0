/*
 * Click handler that puts its office file into the shared renaming state, replacing whatever file
 * was held there.
 */
package com.telriRen.gov.np.ui.screens.office

private class DocumentsRenameAction(
    private val file: com.telriRen.gov.np.core.OfficeApi.OfficeFile,
    private val renaming: androidx.compose.runtime.MutableState<com.telriRen.gov.np.core.OfficeApi.OfficeFile?>,
) : () -> Unit {
    override fun invoke() {
        renaming.value = file
    }

}
