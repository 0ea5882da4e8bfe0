/*
 * Deletes a KYC document on the server, then clears its cached thumbnail and thumbnail error and
 * refreshes the session before calling onDeleted.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.runtime.MutableState
import com.telriRen.gov.np.core.NepGoApi

internal suspend fun deleteDocAndRefresh(
    doc: NepGoApi.KycDoc,
    session: NepGoSession,
    onDeleted: () -> Unit,
    deleting: MutableState<Boolean>,
    err: MutableState<String?>,
) {
    try {
        NepGoApi.deleteDoc(doc.id)
        session.thumbs.remove(doc.id)
        session.thumbErr.remove(doc.id)
        // If refreshMe throws, the server delete has already happened but onDeleted is skipped and
        // err is set.
        session.refreshMe(); session.kycVersion++
        deleting.value = false
        onDeleted()
    } catch (t: Throwable) { err.value = errText(t); deleting.value = false }
}
