/*
 * Fetches recommendation preferences and returns null instead of throwing when the call fails.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.RecsApi

internal suspend fun loadPrefs(): RecsApi.Prefs? = runCatching { RecsApi.prefs() }.getOrNull()
