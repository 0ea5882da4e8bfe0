/*
 * Shows each collected string as a snackbar, dismissing any visible one first so the newest
 * message appears at once.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarHostCollector(private val host: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        host.currentSnackbarData?.dismiss()
        host.showSnackbar(value)
    }
}
