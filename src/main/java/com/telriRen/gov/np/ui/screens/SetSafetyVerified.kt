/*
 * Passes the peer's verified flag straight to Nc2.setVerified.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.nc2app.Nc2

internal suspend fun setSafetyVerified(peer: String, v: Boolean) = Nc2.setVerified(peer, v)
