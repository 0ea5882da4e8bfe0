package com.telriRen.gov.np.smsimport

import android.content.Context

/** Syncs the import rules, ignoring any failure. */
internal suspend fun reviewSync(context: Context) {
    // Errors from the sync stop here, so the caller gets neither a result nor an exception.
    runCatching { SmsImport.syncRulesUp(context) }
}
