/*
 * Suspend wrapper that just calls ChatSafety.refreshNow, with no arguments or result handling.
 */
package com.telriRen.gov.np.core

private suspend fun chatSafetyRefresh() {
    ChatSafety.refreshNow()
}
