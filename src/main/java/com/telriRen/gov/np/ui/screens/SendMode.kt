package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.nc2app.Nc2

/** Send-mode classification. */
internal enum class SendMode { Secure, Legacy, Blocked }

/** The send path for chats now: Secure while NC-2 is active, Legacy when the server has no NC-2, else Blocked. */
internal fun sendMode(): SendMode = when (Nc2.status.value.phase) {
    Nc2.Phase.Active -> SendMode.Secure
    Nc2.Phase.Unavailable -> SendMode.Legacy
    else -> SendMode.Blocked
}
