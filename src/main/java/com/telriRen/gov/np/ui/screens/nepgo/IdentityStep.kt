package com.telriRen.gov.np.ui.screens.nepgo

/** One identity step together with its KYC state. */
internal data class IdentityStep(
    val n: Int,
    val title: String,
    val line: String,
    val state: KycState,
    val reason: String?,
) {
    /** Already submitted or approved. */
    val done: Boolean get() = state == KycState.Pending || state == KycState.Approved
}
