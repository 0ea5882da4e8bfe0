/*
 * Forwards a scan result's pages to autoUploadPagesToVault, along with the caller's router and its
 * state holders for error text, save message and recent scans.
 */
package com.telriRen.gov.np.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.Router
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.scan.ScanResult

/**
 * Auto-saves the scanned pages to the Vault.
 */
internal suspend fun autoSaveScan(
    parsed: ScanResult,
    context: Context,
    error: MutableState<String>,
    autoSaveMsg: MutableState<String>,
    router: Router,
    recentScans: MutableState<List<Api.VaultFile>>,
) {
    // Only the pages are taken from the scan result; none of its other fields reach the upload.
    autoUploadPagesToVault(
        context = context,
        error = error,
        autoSaveMsg = autoSaveMsg,
        router = router,
        recentScans = recentScans,
        pages = parsed.pages,
    )
}
