package com.telriRen.gov.np.ui.screens

/** Send-mode classification. */
internal enum class SendMode { Secure, Legacy, Blocked }
