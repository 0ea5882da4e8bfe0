/*
 * Maps a lazy list index to a content type computed from that item.
 */
package com.telriRen.gov.np.mail.ui

class MailSearchItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
