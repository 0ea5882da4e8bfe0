package com.telriRen.gov.np.smsimport

import androidx.compose.runtime.MutableState

/** Opens the editor for the given inbox item. */
class EditItemAction(private val item: InboxItem, private val editing: MutableState<InboxItem?>) : () -> Unit {
    /**
     * This only records the item. The editor appears wherever editing is read.
     */
    override fun invoke() {
        editing.value = item
    }
}
