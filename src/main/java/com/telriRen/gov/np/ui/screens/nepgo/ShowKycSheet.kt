/*
 * Opens the KYC bottom sheet, suspending until SheetState.show completes.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.material3.SheetState

internal suspend fun showKycSheet(sheetState: SheetState) {
    sheetState.show()
}
