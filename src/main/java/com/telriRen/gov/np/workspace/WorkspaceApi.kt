package com.telriRen.gov.np.workspace

import com.telriRen.gov.np.core.nl
import java.io.IOException

/** Map an API/transport failure to the user-facing workspace message. */
fun wsErrorText(e: Throwable?, fallback: String): String = when (e) {
    is WsError -> e.message?.takeIf { it.isNotBlank() } ?: fallback
    is IOException -> nl(
        "You appear to be offline. Check your connection.",
        "इन्टरनेट जडान छैन जस्तो छ। जडान जाँच गर्नुहोस्।",
    )
    else -> fallback
}
