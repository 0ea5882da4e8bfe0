/*
 * Maps a lazy list index to the key computed from that item.
 */
package com.telriRen.gov.np.mail.ui

class MailSearchItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
