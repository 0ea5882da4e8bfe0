package com.telriRen.gov.np.ui.screens.office

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telriRen.gov.np.core.Api
import com.telriRen.gov.np.core.OfficeApi

// Process-wide cache of the citizen's office documents, vault files and the selected tab.
internal object DocumentsCache {
    /**
     * Null until assigned, which keeps it distinct from an empty list.
     */
    var office by mutableStateOf<List<OfficeApi.OfficeFile>?>(null)
    var files by mutableStateOf<List<Api.VaultFile>?>(null)
    /**
     * Index of the selected tab.
     */
    var tab by mutableIntStateOf(0)
}
