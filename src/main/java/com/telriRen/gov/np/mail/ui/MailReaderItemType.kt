package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.MailMessage

internal class MailReaderItemType(
    private val items: List<MailMessage>,
) : (Int) -> Any? {
    // All items share one content type; the lookup only bounds-checks the index.
    override fun invoke(index: Int): Any? {
        // Reading the item throws IndexOutOfBoundsException for an index past the list.
        items[index]
        return null
    }
}
