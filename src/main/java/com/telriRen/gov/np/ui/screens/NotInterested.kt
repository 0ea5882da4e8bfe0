/*
 * When run, the returned action sends not_interested feedback, calls onDismiss, then gives
 * onRemove a notice and an Item removal.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.nl

internal fun notInterested(item: String, onDismiss: () -> Unit, onRemove: (String, RecsRemoval, suspend () -> Unit) -> Unit): suspend () -> Unit = {
    RecsApi.feedback("not_interested", item); onDismiss()
    onRemove(nl("Got it. You'll see less like this.", "बुझियो। यस्ता कम देखिनेछन्।"), RecsRemoval.Item) {
        // The undo reports the same item, since Item holds no id.
        RecsApi.feedback("undo_not_interested", item)
    }
}
