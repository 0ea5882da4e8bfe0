/*
 * Returns a suspend action that, when run, sends hide_topic feedback, calls onDismiss, then gives
 * onRemove a bilingual notice and a Topic removal.
 */
package com.telriRen.gov.np.ui.screens

import com.telriRen.gov.np.core.RecsApi
import com.telriRen.gov.np.core.nl

internal fun hideTopic(t: RecsApi.TopicRef, onDismiss: () -> Unit, onRemove: (String, RecsRemoval, suspend () -> Unit) -> Unit): suspend () -> Unit = {
    RecsApi.feedback("hide_topic", topic = t.slug); onDismiss()
    onRemove(nl("${t.label} hidden.", "${t.label} लुकाइयो।"), RecsRemoval.Topic(t.slug)) {
        // The undo sends unhide_topic for the same slug.
        RecsApi.feedback("unhide_topic", topic = t.slug)
    }
}
