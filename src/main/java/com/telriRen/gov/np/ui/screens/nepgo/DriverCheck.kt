package com.telriRen.gov.np.ui.screens.nepgo

// One entry on the driver checklist.
internal data class DriverCheck(val kind: String, val ref: String, val title: String, val state: KycState) {
    /**
     * Added counts as done too, not only Approved.
     */
    val done: Boolean get() = state == KycState.Approved || state == KycState.Added
}
