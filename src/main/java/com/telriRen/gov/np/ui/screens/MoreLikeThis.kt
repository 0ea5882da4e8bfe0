/*
 * When run, the returned action sends more_like feedback, calls onDismiss and shows a bilingual
 * thanks through onMessage, with no undo.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.nl

internal fun moreLikeThis(item: String, onDismiss: () -> Unit, onMessage: (String) -> Unit): suspend () -> Unit = {
    RecsApi.feedback("more_like", item); onDismiss()
    onMessage(nl("Thanks. You'll see more like this.", "धन्यवाद। यस्ता अझै देखिनेछन्।"))
}
