/*
 * Goes online with the given services and no location, returning any failure as a Result.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import com.telriRen.gov.np.core.NepGoApi

internal suspend fun driverOnlineResult(services: Set<String>): Result<NepGoApi.OnlineResp> =
    runCatching { NepGoApi.driverOnline(true, services.toList(), null, null) }
