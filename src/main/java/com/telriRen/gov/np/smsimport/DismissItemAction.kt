package com.telriRen.gov.np.smsimport

import android.content.Context

/** Dismisses the item from the import inbox. */
class DismissItemAction(private val context: Context, private val item: InboxItem) : () -> Unit {
    /**
     * The item is dismissed by its hash, passed as a one-item list.
     */
    override fun invoke() {
        SmsImport.dismiss(context, listOf(item.hash))
    }
}
