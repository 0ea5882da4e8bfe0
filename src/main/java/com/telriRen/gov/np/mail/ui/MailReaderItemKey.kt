/*
 * Adapts an (index, message) key function to the index-only key lambda of a lazy list.
 */
package com.telriRen.gov.np.mail.ui

import com.telriRen.gov.np.mail.MailMessage

internal class MailReaderItemKey(
    private val key: (index: Int, item: MailMessage) -> Any,
    private val items: List<MailMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
