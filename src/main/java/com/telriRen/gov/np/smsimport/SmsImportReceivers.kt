package com.telriRen.gov.np.smsimport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Scope for background SMS-capture work on the IO dispatcher. Supervised so
 *  one failed job can't cancel unrelated jobs. */
internal val backgroundScope: CoroutineScope =
    CoroutineScope(SupervisorJob() + Dispatchers.IO)
